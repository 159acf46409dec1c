/*
 * Shows the live parking-sensor scene: a drawing view of the car and a sound engine are both fed
 * with distance readings that a bound background Wi-Fi service delivers through
 * TakeDataFromModule. onCreate builds the layout and raises dialogs when no module SSID is stored,
 * GPS or Wi-Fi is off, or location permission is missing. onResume starts and binds the service,
 * creates a new sound engine and reloads sensor counts and ranges from shared preferences; onPause
 * unbinds, stops the sound engine and drops every pending task on the shared Handler. Incoming
 * messages are handled by their Type code: configuration messages update and persist ranges,
 * counts and scan starts, reading messages fill the four per-side distances, and timeout runnables
 * reset a side when its messages stop. Menu buttons tint themselves and open other activities, and
 * Handler runnables later fade the menu and clear the tints.
 */
package com.pridalia.parkdroid;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.pridalia.parkdroid.util.Log;
import com.pridalia.parkdroid.util.Tools;

import java.util.Map;

@SuppressLint("NewApi")
public class ParkSceneActivity extends Activity implements ServiceCallbacks, ActivityCompat.OnRequestPermissionsResultCallback, KeyEvent.Callback {

    /**
     * Alpha of the menu when not dimmed. The two times below are in milliseconds.
     */
    public final float menuAlpha = 0.8f;
    /**
     * Delay before menAlpha fades the menu to 0.3; it is posted in onResume, gotoVol and setAlpha.
     */
    public final int menAlpha_time = 2500;
    /**
     * Delay before btnDeTint clears the gray tint a pressed button gets. Only gotoVol posts it;
     * onResume runs btnDeTint at once to clear tints left by buttons that opened another activity.
     */
    public final int btnDeTint_time = 200;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onPause. onResume binds
     * only while this is null, so each resume after a pause binds again.
     */
    private BackgroundWifiService laserParkBackgroundService = null;
    // Set by bindService itself, so onPause also releases a bind not yet connected or lost.
    private boolean serviceBound = false;
    /**
     * A new engine is made in every onResume and stopped in onPause. TakeDataFromModule and the
     * timeout runnables write straight into its arrays, so it must exist before the first message
     * arrives.
     */
    private SoundEngine sounds;
    /**
     * Replaced in gotoSettings, so every reading is written through this field and reaches
     * whichever view is currently in the layout.
     */
    private CustomDrawableView drawing = null;
    /**
     * One Handler carries every delayed runnable: the timeouts, btBlik, menAlpha and btnDeTint.
     * removeCallbacksAndMessages(null) in onResume and onPause cancels all of them at once.
     */
    private Handler myHandler;
    private TableLayout menu;
    private ImageView wifiButton;
    private ImageView volume;
    /**
     * The same intent is used for startService, bindService and stopService, so all three target
     * the same service.
     */
    private Intent serviceIntent;
    /**
     * Shared by every dialog in onCreate. Each new dialog overwrites the field, while the earlier
     * dialogs stay on screen.
     */
    private AlertDialog alertDialog;
    private AlertDialog.Builder alertDialogBuilder;
    private WifiManager wifiManager;
    private ViewGroup myLayout;
    /**
     * Default shared preferences. Besides the sensor settings, this activity writes its own state
     * flags here: PARK_ACTIVITY_ON, PARK_ACTIVITY_Bound and PARK_ACTIVITY_User_Exit.
     */
    private SharedPreferences settings;
    /**
     * Flag_Volume is read in onResume, toggled by gotoVol, and passed to sounds.refresh on every
     * update.
     */
    public boolean Flag_Volume, Flag_GPS_speed;
    /**
     * Cached in onResume, with defaults of 4 sensors and ranges of 120/60 at the front and 180/80
     * at the rear. The 88 and 72 messages compare against these values and persist all three
     * values of a side when any one of them differs.
     */
    private int PocetPrednichSenzoru, PocetZadnichSenzoru, RangeFrontCentral, RangeFrontCorner, RangeRearCentral, RangeRearCorner;
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the location request.
     */
    private final int PERMISSIONS_REQUEST_CODE_ACCESS_LOCATION = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("APP onCreate()");
        settings = PreferenceManager.getDefaultSharedPreferences(ParkSceneActivity.this);

        String chosenName = settings.getString("SSID_module", "");
        // Reset on every creation; gotoExit sets it to true only when a side had data.
        settings.edit().putBoolean("PARK_ACTIVITY_User_Exit", false).apply();

        long maxMemory = Runtime.getRuntime().maxMemory();
        Log.d("onCreate maxMemory:" + Long.toString(maxMemory));

        // FLAG_SHOW_WHEN_LOCKED is added only here and cleared in onPause. After the first pause
        // it stays off until the activity is created again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        setContentView(R.layout.park_scene);
        myLayout = (ViewGroup) findViewById(R.id.park_scene_activity);

        myHandler = new Handler();
        // The action string together with the explicit class name makes the intent point at
        // BackgroundWifiService in this package.
        serviceIntent = new Intent("backgroundServiceIntent");
        serviceIntent.setClassName(this.getPackageName(), BackgroundWifiService.class.getName());

        wifiButton = (ImageView) findViewById(R.id.imageButton3);
        volume = (ImageView) findViewById(R.id.imageButton);
        menu = (TableLayout) findViewById(R.id.TableLayout);
        // parkscene vzdycky kresli auto ihned po spusteni aplikace
        drawing = new CustomDrawableView(this);
        // The view is added as the last child of the scene layout. onResume later calls ChangeCar
        // on it.
        myLayout.addView(drawing);


        Log.i("APP onCreate nactene ssid z sharedprefs je:" + chosenName);
        // Both tests are true only for the empty default, meaning no module SSID has been saved
        // yet.
        if (chosenName.equals("") || chosenName.isEmpty()) {
            Log.i("APP onCreate() nebylo nalezeno ulozene SSID zarizeni");
            // The dialog is not cancelable, and its only button opens ConnectionActivity. show()
            // does not block, so onCreate carries on and later dialogs may appear on top of this
            // one.
            alertDialogBuilder = new AlertDialog.Builder(ParkSceneActivity.this);
            alertDialogBuilder.setTitle(R.string.registration_alert);

            // set dialog message
            alertDialogBuilder
                    .setMessage(R.string.registration_alert_text)
                    .setCancelable(false)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent connactivity = new Intent(ParkSceneActivity.this, ConnectionActivity.class);
                            startActivity(connactivity);
                        }
                    });

            // create alert dialog
            alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }

        // Defaults to true. The check below uses this value only below API 23.
        Flag_GPS_speed = settings.getBoolean("Use_GPS", true);
        // From API 23 on, GPS is checked whatever Use_GPS says; below that, only when Use_GPS is
        // true, which is the default.
        if (Build.VERSION.SDK_INT >= 23 || Flag_GPS_speed) {
            LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
            // Only the GPS provider is checked. A network-only location setting still triggers the
            // dialog.
            Boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (!gps_enabled) {
                // OK opens the system location settings, and Cancel only dismisses the dialog.
                alertDialogBuilder = new AlertDialog.Builder(ParkSceneActivity.this);
                alertDialogBuilder.setTitle(R.string.location_alert);

                // set dialog message
                alertDialogBuilder
                        .setMessage(R.string.location_alert_text)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }
                        }).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                            }
                        });

                // create alert dialog
                alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        }
        // Kept in a field because the Wi-Fi dialog's OK handler calls setWifiEnabled on it later.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (!wifiManager.isWifiEnabled()) {
            // OK asks the WifiManager to turn Wi-Fi on, without checking its return value. Cancel
            // only dismisses the dialog.
            alertDialogBuilder = new AlertDialog.Builder(ParkSceneActivity.this);
            alertDialogBuilder.setTitle(R.string.wifi_alert);

            // set dialog message
            alertDialogBuilder
                    .setMessage(R.string.wifi_alert_text)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            wifiManager.setWifiEnabled(true);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            // create alert dialog
            alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }

        //Location permissions request
        if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Both branches below request only ACCESS_COARSE_LOCATION, even when the fine
            // permission is the one missing.
            Log.i("APP onResume, BUILD.VERSION > M a nemame povoleni k fine nebo coarse lokaci - pozadat");
            // A rationale is shown after an earlier denial. In that case a dialog explains first,
            // and the request is made from its OK button.
            if
            (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Log.i("APP onResume, budeme informaovat dialogem");

                alertDialogBuilder = new AlertDialog.Builder(ParkSceneActivity.this);
                alertDialogBuilder.setTitle(R.string.permission_alert);

                // set dialog message
                alertDialogBuilder
                        .setMessage(R.string.permission_location_text)
                        .setCancelable(false)
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(ParkSceneActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_CODE_ACCESS_LOCATION);
                            }
                        });

                // create alert dialog
                alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();
            } else {
                Log.i("APP onResume, nebudeme informaovat dialogem");
                // With no rationale to show, the request goes out at once; the answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_CODE_ACCESS_LOCATION);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("APP onStart");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e("APP onReStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("APP onResume");

        // Set to true here and back to false in onStop.
        settings.edit().putBoolean("PARK_ACTIVITY_ON", true).apply();
        System.gc();

        // Writes every stored preference and its value to the log.
        Map<String, ?> prefs = settings.getAll();
        for (Map.Entry<String, ?> entry : prefs.entrySet()) {
            Log.i("map values: " + entry.getKey() + ": " + entry.getValue().toString());
        }
        // Starting the service as well as binding it keeps it alive after onPause unbinds. onStop
        // stops it only when Service_On_Boot is false.
        startService(serviceIntent);
        if (laserParkBackgroundService == null) {
            // The return value of bindService decides whether onPause unbinds, even if the
            // connection never completes.
            serviceBound = bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
            settings.edit().putBoolean("PARK_ACTIVITY_Bound", true).apply();
        }

        // Defaults to true. The icon is set to match the stored state.
        Flag_Volume = settings.getBoolean("Flag_Volume", true);
        if (!Flag_Volume) {
            volume.setImageResource(R.drawable.ic_volume_off_white_48dp);
        } else {
            volume.setImageResource(R.drawable.ic_volume_up_white_48dp);
        }

        // The previous engine was stopped in onPause, so a fresh one is made and started each time
        // the activity comes to the front.
        sounds = new SoundEngine(this);
        sounds.start();

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Cancels anything still queued, restores the menu alpha, schedules the fade after 2500 ms
        // and clears button tints straight away.
        myHandler.removeCallbacksAndMessages(null);
        menu.setAlpha(menuAlpha);
        myHandler.postDelayed(menAlpha, menAlpha_time);
        btnDeTint.run();


        // Shows the not-receiving icon and marks both sides as having no data until new messages
        // arrive.
        wifiButton.setImageResource(R.drawable.ic_wifi_white_48dp);
        drawing.mameZadniData = false;
        drawing.mamePredniData = false;
        drawing.ChangeCar();


        // These cached values are the baseline that the 88 and 72 configuration messages are
        // compared with.
        PocetZadnichSenzoru = settings.getInt("Sensor_Count_Rear", 4);
        PocetPrednichSenzoru = settings.getInt("Sensor_Count_Front", 4);
        RangeFrontCentral = settings.getInt("Range_Front_Central", 120);
        RangeFrontCorner = settings.getInt("Range_Front_Corner", 60);
        RangeRearCentral = settings.getInt("Range_Rear_Central", 180);
        RangeRearCorner = settings.getInt("Range_Rear_Corner", 80);
        Log.i("APP onResume, tak a co ted? jedeme dal nebo to to povoleni blokuje");
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e("APP onConfigurationChanged");
        // Works out the device's natural orientation. Landscape at ROTATION_0 or 180, or portrait
        // at 90 or 270, means the natural orientation is landscape; otherwise it is portrait. For
        // example, a phone held upright reports portrait at ROTATION_0, so neither clause matches
        // and the portrait branch runs.
        WindowManager myWMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Configuration myConfig = getResources().getConfiguration();
        int rot = myWMgr.getDefaultDisplay().getRotation();
        if (!(
                (myConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && (rot == Surface.ROTATION_0 || rot == Surface.ROTATION_180))
                        || (myConfig.orientation == Configuration.ORIENTATION_PORTRAIT && (rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270))
        )) // implied else which means "natural position" is Portrait
        {
            Log.e("APP onConfigurationChanged Natural position is Portrait");
            // The switch only writes log lines; nothing here changes the drawing.
            switch (rot) {
                case Surface.ROTATION_0:
                    Log.i("APP onConfigurationChanged rotated 0, drawing set to 0");
                    break;
                case Surface.ROTATION_90:
                    Log.e("APP onConfigurationChanged rotated 90, drawing set to 270");
                    break;
                case Surface.ROTATION_180:
                    Log.e("APP onConfigurationChanged rotated 180, drawing set to 180");
                    break;
                case Surface.ROTATION_270:
                    Log.e("APP onConfigurationChanged rotated 270, drawing set to 270");
                    break;
                default:
                    break;
            }
        } else {
            Log.e("APP onConfigurationChanged Natural position is Landscape - No Change");
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        super.onPause();
        Log.e("APP onPause");
        /* Odpojeni service, zastaveni zvuku a handleru */
        if (serviceBound) {
            unbindService(mConnection);
            serviceBound = false;
            laserParkBackgroundService = null;
            settings.edit().putBoolean("PARK_ACTIVITY_Bound", false).apply();
        }

        // Stops the engine's thread; onResume creates a new engine.
        sounds.stopThread(true);
        // Cancels pending timeouts and UI runnables, so none of them run against the view while it
        // is paused.
        myHandler.removeCallbacksAndMessages(null);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        System.gc();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("APP onStop");

        // Marks the scene as no longer shown; onResume sets the flag back to true.
        settings.edit().putBoolean("PARK_ACTIVITY_ON", false).apply();

        /*Get the settings check box for background service*/
        if (!settings.getBoolean("Service_On_Boot", true)) {
            Log.e("APP onStop turn off wifiserv");
            // Service_On_Boot defaults to true, so by default the started service keeps running
            // after the activity stops.
            stopService(serviceIntent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("APP onDestroy");
    }

    /**
     * When the connection is made, the activity registers itself as the service's callback target.
     * From then on the service reaches the activity through TakeDataFromModule and exit.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in this process, so the IBinder
            // can be cast to the service's own binder
            BackgroundWifiService.MyBinder b = (BackgroundWifiService.MyBinder) service;
            laserParkBackgroundService = b.getService();
            Log.i("APP serviceConnection connected");
            // We pass an object that implements the
            // ServiceCallbacks interface so the service can
            // communicate back to the activity
            laserParkBackgroundService.setCallbacks(ParkSceneActivity.this);
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            // serviceBound stays true here, so onPause still releases the binding.
            laserParkBackgroundService = null;
            Log.i("APP serviceConnection disconnected");
        }
    };

    /**
     * Handles one message from the service, chosen by Type. TransmittedBytes decides which
     * optional Buffer fields are read. Every call that gets to the end lights the Wi-Fi icon and
     * reschedules btBlik for 2 s later, so the icon stays lit while messages keep arriving at
     * least every 2 s. A reading message with an unsupported count returns early and skips that
     * icon update.
     */
    @Override
    public void TakeDataFromModule(int Type, int TransmittedBytes, Integer[] Buffer) {
        Log.i("APP Takedatafrommodule() prijal data ze sluzby Typ: " + Type + " Pocet: " + TransmittedBytes);

        // Rear configuration message. Buffer[0] is the sensor count, Buffer[1] and [2] are decoded
        // as the central and corner ranges, [3] and [4] go to stzZ, [5] goes to RWP, and [6], [7]
        // and [8] are optional.
        if (Type == 88) {
            /*Jedna se o zadni zpravu 88 + sensorcount + data.. (+ starty, pokud jsou) */
            if ((Buffer[0] != PocetZadnichSenzoru) ||
                    ((Tools.decodeDist(Buffer[1])) != RangeRearCentral) ||
                    ((Tools.decodeDist(Buffer[2])) != RangeRearCorner)) {
                // All three values are saved together and the car geometry is recomputed, so later
                // messages with the same values skip this block.
                RangeRearCentral = Tools.decodeDist(Buffer[1]);
                settings.edit().putInt("Range_Rear_Central", RangeRearCentral).apply();
                RangeRearCorner = Tools.decodeDist(Buffer[2]);
                settings.edit().putInt("Range_Rear_Corner", RangeRearCorner).apply();
                PocetZadnichSenzoru = Buffer[0];
                settings.edit().putInt("Sensor_Count_Rear", PocetZadnichSenzoru).apply();
                /* Prepocitat geometrii OZ */
                drawing.ChangeCar();
            }

            drawing.pocetZadnich = Buffer[0];

            // The chained assignment evaluates decodeDist once and copies it right to left. The
            // central range goes to slots 1 and 2 and the corner range to slots 0 and 3, the same
            // layout the reading arrays use.
            drawing.dosZ[2] = drawing.dosZ[1] = sounds.dosZ[2] = sounds.dosZ[1] = Tools.decodeDist(Buffer[1]);
            drawing.dosZ[3] = drawing.dosZ[0] = sounds.dosZ[3] = sounds.dosZ[0] = Tools.decodeDist(Buffer[2]);

            //posilam jak hodnotu, tak formatovani penez: 1=0,1dm; 2=1dm; 4=2dm; 8=5dm;
            drawing.stzZ[2] = drawing.stzZ[1] = sounds.stzZ[2] = sounds.stzZ[1] = Buffer[3];
            drawing.stzZ[3] = drawing.stzZ[0] = sounds.stzZ[3] = sounds.stzZ[0] = Buffer[4];

            // Stored raw, without decodeDist.
            sounds.RWP = Buffer[5];
            // Pokud ze senzoru přijdou data pro podmínku připarkování - nastavuju je, jinak nastavuju 388
            if (TransmittedBytes >= 7) {
                // With 7 or more bytes Buffer[6] is used. Otherwise the value is 388, the same
                // value the timeouts write into cleared readings.
                drawing.podmZ = sounds.podmZ = Buffer[6];
            } else {
                drawing.podmZ = sounds.podmZ = 388;
            }

            // Pokud ze senzoru přijdou dodatečely počáteční body, tak je nastavím
            if (TransmittedBytes >= 9) {
                // With 9 or more bytes the scan starts come from Buffer[7] and [8]. With fewer
                // they reuse Buffer[3] and [4]; for example, a 7-byte message sets scanStartZS to
                // the same value as stzZ[1]. ScanStartZ is written to preferences only when it
                // changes.
                if (Buffer[7] != drawing.scanStartZS)
                    settings.edit().putInt("ScanStartZ", Buffer[7]).apply();
                drawing.scanStartZS = Buffer[7];
                drawing.scanStartZR = Buffer[8];
            } else {
                if (Buffer[3] != drawing.scanStartZS)
                    settings.edit().putInt("ScanStartZ", Buffer[3]).apply();
                drawing.scanStartZS = Buffer[3];
                drawing.scanStartZR = Buffer[4];
            }
            Log.i("APP Takedatafrommodule() ZADNI SETTING");
        }

        // Front configuration message, with the same Buffer layout as 88 but writing the P fields,
        // FWP and ScanStartP.
        if (Type == 72) {
            /* Predni zprava 72 + sensorcount + data.. (+ starty, pokud jsou) */
            if ((Buffer[0] != PocetPrednichSenzoru) ||
                    ((Tools.decodeDist(Buffer[1])) != RangeFrontCentral) ||
                    ((Tools.decodeDist(Buffer[2])) != RangeFrontCorner)) {
                // As with the rear, a change in any one of count, central range or corner range
                // saves all three and recomputes the geometry.
                RangeFrontCentral = Tools.decodeDist(Buffer[1]);
                settings.edit().putInt("Range_Front_Central", RangeFrontCentral).apply();
                RangeFrontCorner = Tools.decodeDist(Buffer[2]);
                settings.edit().putInt("Range_Front_Corner", RangeFrontCorner).apply();
                PocetPrednichSenzoru = Buffer[0];
                settings.edit().putInt("Sensor_Count_Front", PocetPrednichSenzoru).apply();
                /* Prepocitat geometrii OZ */
                drawing.ChangeCar();
            }

            drawing.pocetPrednich = Buffer[0];

            // Central range goes to slots 1 and 2 and corner range to slots 0 and 3, as on the
            // rear.
            drawing.dosP[2] = drawing.dosP[1] = sounds.dosP[2] = sounds.dosP[1] = Tools.decodeDist(Buffer[1]);
            drawing.dosP[3] = drawing.dosP[0] = sounds.dosP[3] = sounds.dosP[0] = Tools.decodeDist(Buffer[2]);

            //posilam jak hodnotu, tak formatovani penez: 1=0,1dm; 2=1dm; 4=2dm; 8=5dm;
            drawing.stzP[2] = drawing.stzP[1] = sounds.stzP[2] = sounds.stzP[1] = Buffer[3];
            drawing.stzP[3] = drawing.stzP[0] = sounds.stzP[3] = sounds.stzP[0] = Buffer[4];

            sounds.FWP = Buffer[5];
            // Pokud ze senzoru přijdou data pro podmínku připarkování - nastavuju je, jinak nastavuju 388
            if (TransmittedBytes >= 7) {
                // Uses Buffer[6] when at least 7 bytes arrived; otherwise 388.
                drawing.podmP = sounds.podmP = Buffer[6];
            } else {
                drawing.podmP = sounds.podmP = 388;
            }

            // Pokud ze senzoru přijdou dodatečely počáteční body, tak je nastavím
            if (TransmittedBytes >= 9) {
                // Same 9-byte rule as the rear: Buffer[7] and [8], or else Buffer[3] and [4].
                if (Buffer[7] != drawing.scanStartPS)
                    settings.edit().putInt("ScanStartP", Buffer[7]).apply();
                drawing.scanStartPS = Buffer[7];
                drawing.scanStartPR = Buffer[8];
            } else {
                if (Buffer[3] != drawing.scanStartPS)
                    settings.edit().putInt("ScanStartP", Buffer[3]).apply();
                drawing.scanStartPS = Buffer[3];
                drawing.scanStartPR = Buffer[4];
            }
            Log.i("APP Takedatafrommodule() PREDNI SETTING");
        }

        // Rear readings. With Mirror_Sensors the values are reversed in place, so the caller's
        // array is changed; for example, [a,b,c,d] becomes [d,c,b,a]. Each value is then decoded
        // into both drawing and sounds.
        if (Type == 90) {
            /* Zadni data ze senzoru */
            boolean m = settings.getBoolean("Mirror_Sensors", false);
            int temp;
            switch (TransmittedBytes) {
                case (4):
                    if (m) {
                        temp = Buffer[0];
                        Buffer[0] = Buffer[3];
                        Buffer[3] = temp;
                        temp = Buffer[1];
                        Buffer[1] = Buffer[2];
                        Buffer[2] = temp;
                    }
                    drawing.cidloZ[0] = sounds.cidloZ[0] = Tools.decodeDist(Buffer[0]);
                    drawing.cidloZ[1] = sounds.cidloZ[1] = Tools.decodeDist(Buffer[1]);
                    drawing.cidloZ[2] = sounds.cidloZ[2] = Tools.decodeDist(Buffer[2]);
                    drawing.cidloZ[3] = sounds.cidloZ[3] = Tools.decodeDist(Buffer[3]);
                    break;
                // Three sensors: the middle value fills both central slots, 1 and 2.
                case (3):
                    if (m) {
                        temp = Buffer[0];
                        Buffer[0] = Buffer[2];
                        Buffer[2] = temp;
                    }
                    drawing.cidloZ[0] = sounds.cidloZ[0] = Tools.decodeDist(Buffer[0]);
                    drawing.cidloZ[1] = sounds.cidloZ[1] = Tools.decodeDist(Buffer[1]);
                    drawing.cidloZ[2] = sounds.cidloZ[2] = Tools.decodeDist(Buffer[1]);
                    drawing.cidloZ[3] = sounds.cidloZ[3] = Tools.decodeDist(Buffer[2]);
                    break;
                // Two rear sensors go into the central slots 1 and 2, and both corner slots are
                // set to 388.
                case (2):
                    if (m) {
                        temp = Buffer[0];
                        Buffer[0] = Buffer[1];
                        Buffer[1] = temp;
                    }
                    drawing.cidloZ[1] = sounds.cidloZ[1] = Tools.decodeDist(Buffer[0]);
                    drawing.cidloZ[2] = sounds.cidloZ[2] = Tools.decodeDist(Buffer[1]);
                    drawing.cidloZ[0] = drawing.cidloZ[3] = sounds.cidloZ[0] = sounds.cidloZ[3] = 388;
                    break;
                // Any other count returns before the data flag, the redraw, the timeout and the
                // icon update.
                default:
                    return;
            }
            Log.i("APP Takedatafrommodule() ZADNI DATA");

            // The redraw and the sound refresh come after all four slots are written, so both
            // always see a complete set.
            drawing.mameZadniData = true;

            drawing.invalidate();
            sounds.refresh(Flag_Volume);
            /* 3 sekundovy timeout hlaseni, prizpusobit dle 3 sekundove delky cyklu OZ */
            myHandler.removeCallbacks(timeoutZadek);
            // 33 * 100 = 3300 ms. Removing the pending callback first leaves only one timeout
            // queued, so each rear message pushes the reset 3.3 s further out.
            myHandler.postDelayed(timeoutZadek, 33 * 100);
        }

        // Front readings, with the same mirroring and decoding as 90.
        if (Type == 74) {
            /* Predni data ze senzoru */
            boolean m = settings.getBoolean("Mirror_Sensors", false);
            int temp;
            switch (TransmittedBytes) {
                case (4):
                    if (m) {
                        temp = Buffer[0];
                        Buffer[0] = Buffer[3];
                        Buffer[3] = temp;
                        temp = Buffer[1];
                        Buffer[1] = Buffer[2];
                        Buffer[2] = temp;
                    }
                    drawing.cidloP[0] = sounds.cidloP[0] = Tools.decodeDist(Buffer[0]);
                    drawing.cidloP[1] = sounds.cidloP[1] = Tools.decodeDist(Buffer[1]);
                    drawing.cidloP[2] = sounds.cidloP[2] = Tools.decodeDist(Buffer[2]);
                    drawing.cidloP[3] = sounds.cidloP[3] = Tools.decodeDist(Buffer[3]);
                    break;
                case (3):
                    if (m) {
                        temp = Buffer[0];
                        Buffer[0] = Buffer[2];
                        Buffer[2] = temp;
                    }
                    drawing.cidloP[0] = sounds.cidloP[0] = Tools.decodeDist(Buffer[0]);
                    drawing.cidloP[1] = sounds.cidloP[1] = Tools.decodeDist(Buffer[1]);
                    drawing.cidloP[2] = sounds.cidloP[2] = Tools.decodeDist(Buffer[1]);
                    drawing.cidloP[3] = sounds.cidloP[3] = Tools.decodeDist(Buffer[2]);
                    break;
                // Unlike the rear, two front sensors go into the corner slots 0 and 3, and the
                // central slots 1 and 2 are set to 388.
                case (2):
                    if (m) {
                        temp = Buffer[0];
                        Buffer[0] = Buffer[1];
                        Buffer[1] = temp;
                    }
                    drawing.cidloP[0] = sounds.cidloP[0] = Tools.decodeDist(Buffer[0]);
                    drawing.cidloP[1] = sounds.cidloP[1] = drawing.cidloP[2] = sounds.cidloP[2] = 388;
                    drawing.cidloP[3] = sounds.cidloP[3] = Tools.decodeDist(Buffer[1]);
                    break;
                // Any other count returns early, as on the rear.
                default:
                    return;
            }
            Log.i("APP Takedatafrommodule() PREDNI DATA");

            drawing.mamePredniData = true;

            drawing.invalidate();
            sounds.refresh(Flag_Volume);
            myHandler.removeCallbacks(timeoutPredek);
            // Same 3.3 s rolling timeout as the rear, but using timeoutPredek.
            myHandler.postDelayed(timeoutPredek, 33 * 100);
        }

        if (Type == 76) {
			/* Predni WarningInfo, Buffer[1] je bitfield:
			 * bit[0] System Active
			 */
            if (Tools.testBit(0, Buffer[1]) == false) {
                myHandler.removeCallbacks(timeoutPredek);
                myHandler.postDelayed(timeoutPredek, 100);
            } else {

                drawing.mamePredniData = true;

                drawing.invalidate();
                sounds.refresh(Flag_Volume);
                myHandler.removeCallbacks(timeoutPredek);
                myHandler.postDelayed(timeoutPredek, 33 * 100);
            }
        } else if (Type == 92) {
    		/* Zadni WarningInfo, Buffer[1] je bitfield:
    		 * bit[0] System Active
    		 */
            if (Tools.testBit(0, Buffer[1]) == false) {
                myHandler.removeCallbacks(timeoutZadek);
                myHandler.postDelayed(timeoutZadek, 100);
            } else {

                drawing.mameZadniData = true;

                drawing.invalidate();
                sounds.refresh(Flag_Volume);
                myHandler.removeCallbacks(timeoutZadek);
                myHandler.postDelayed(timeoutZadek, 33 * 100);
            }
        }
        // Shows the receiving icon; btBlik turns it back 2 s after the last message.
        wifiButton.setImageResource(R.drawable.ic_wifi_on_white_48dp);
        myHandler.removeCallbacks(btBlik);
        myHandler.postDelayed(btBlik, 2000);
    }

    /**
     * Runs on the main thread through myHandler when no rear message came in time. It sets all
     * four rear slots to 388 in both drawing and sounds, clears the data flag, and redraws and
     * refreshes so stale distances are neither shown nor sounded.
     */
    Runnable timeoutZadek = new Runnable() {
        public void run() {
            Log.e("APP timeoutZadek() 3sec/nebo vyrazeni");

            drawing.cidloZ[0] = drawing.cidloZ[1] = drawing.cidloZ[2] = drawing.cidloZ[3] = 388;
            drawing.mameZadniData = false;

            drawing.invalidate();
            sounds.cidloZ[0] = sounds.cidloZ[1] = sounds.cidloZ[2] = sounds.cidloZ[3] = 388;
            sounds.refresh(Flag_Volume);

        }
    };

    /**
     * Front counterpart of timeoutZadek; it runs after 3.3 s without front messages, or 100 ms
     * after an inactive 76.
     */
    Runnable timeoutPredek = new Runnable() {
        public void run() {
            Log.e("APP timeoutPredek() 3sec/nebo disable");

            drawing.cidloP[0] = drawing.cidloP[1] = drawing.cidloP[2] = drawing.cidloP[3] = 388;
            drawing.mamePredniData = false;

            drawing.invalidate();
            sounds.cidloP[0] = sounds.cidloP[1] = sounds.cidloP[2] = sounds.cidloP[3] = 388;
            sounds.refresh(Flag_Volume);
        }
    };

    @Override
    public void exit() {
        Log.e("APP finish()");
        finish();
    }

    /**
     * Puts back the not-receiving Wi-Fi icon; TakeDataFromModule keeps pushing it back by 2 s.
     */
    Runnable btBlik = new Runnable() {
        public void run() {
            wifiButton.setImageResource(R.drawable.ic_wifi_white_48dp);
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        try {
            if (requestCode == PERMISSIONS_REQUEST_CODE_ACCESS_LOCATION && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("APP onRequestPermissionsResult(), povoleni bylo udeleno");
            } else if (requestCode == PERMISSIONS_REQUEST_CODE_ACCESS_LOCATION && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Log.i("APP onRequestPermissionsResult(), povoleni bylo zamitnuto");
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e("APP onRequestPermissionsResult() EXCEPTION ArrayIndexOutOfBoundsException");
        }
    }

    /**
     * The View argument is not used. The icon is looked up by id, tinted gray and left tinted
     * until btnDeTint runs, which onResume does on return.
     */
    public void gotoBt(View v) {
        /* Animace tlacitka */
        ImageView icon = (ImageView) findViewById(R.id.imageButton3);
        icon.setColorFilter(Color.DKGRAY);
        /* Reset pruhlednosti menu na puvodni */
        menu.setAlpha(menuAlpha);


        /* Spust aktivitu pro pripojeni k modulu */
        Intent connact = new Intent(ParkSceneActivity.this, ConnectionActivity.class);
        startActivity(connact);
    }

    /**
     * Flips Flag_Volume, saves it and swaps the icon and toast. The new state reaches the sound
     * engine on the next sounds.refresh.
     */
    public void gotoVol(View v) {
        /* Animace tlacitka */
        ImageView icon = (ImageView) findViewById(R.id.imageButton);
        icon.setColorFilter(Color.DKGRAY);
        /* Reset pruhlednosti menu na puvodni */
        menu.setAlpha(menuAlpha);

        // Reassigns the same default preferences that onCreate already stored in the field.
        settings = PreferenceManager.getDefaultSharedPreferences(ParkSceneActivity.this);

        if (!Flag_Volume) {
            icon.setImageResource(R.drawable.ic_volume_up_white_48dp);
            Toast.makeText(this, R.string.toast_volumeon, Toast.LENGTH_SHORT).show();
            Flag_Volume = true;
            settings.edit().putBoolean("Flag_Volume", true).apply();
        } else {
            icon.setImageResource(R.drawable.ic_volume_off_white_48dp);
            Toast.makeText(this, R.string.toast_volumeoff, Toast.LENGTH_SHORT).show();
            Flag_Volume = false;
            settings.edit().putBoolean("Flag_Volume", false).apply();
        }
        // Restarts the 2500 ms menu fade and clears the tint after 200 ms, because this button
        // stays on the scene instead of opening another activity.
        myHandler.removeCallbacks(menAlpha);
        myHandler.postDelayed(menAlpha, menAlpha_time);
        myHandler.removeCallbacks(btnDeTint);
        myHandler.postDelayed(btnDeTint, btnDeTint_time);
    }

    /**
     * Fades the menu to 0.3f. setAlpha compares against this same float literal to tell whether
     * the fade has happened.
     */
    Runnable menAlpha = new Runnable() {
        public void run() {
            TableLayout tableLayout = (TableLayout) findViewById(R.id.TableLayout);
            tableLayout.setAlpha(0.3f);
        }
    };

    /**
     * Clears the tint on all seven menu icons, whichever button was pressed.
     */
    Runnable btnDeTint = new Runnable() {
        public void run() {
            ImageView icon1 = (ImageView) findViewById(R.id.imageButton);
            icon1.setColorFilter(Color.TRANSPARENT);
            ImageView icon2 = (ImageView) findViewById(R.id.imageButton2);
            icon2.setColorFilter(Color.TRANSPARENT);
            ImageView icon3 = (ImageView) findViewById(R.id.imageButton3);
            icon3.setColorFilter(Color.TRANSPARENT);
            ImageView icon4 = (ImageView) findViewById(R.id.imageButton4);
            icon4.setColorFilter(Color.TRANSPARENT);
            ImageView icon5 = (ImageView) findViewById(R.id.imageButton5);
            icon5.setColorFilter(Color.TRANSPARENT);
            ImageView icon6 = (ImageView) findViewById(R.id.imageButton6);
            icon6.setColorFilter(Color.TRANSPARENT);
            ImageView icon7 = (ImageView) findViewById(R.id.imageView2);
            icon7.setColorFilter(Color.TRANSPARENT);
        }
    };

    /**
     * Opens AppearanceActivity, the same screen as gotoCarColor, and then rebuilds the drawing
     * view so that a new view is on the scene when the user returns.
     */
    public void gotoSettings(View v) {
        /* Animace tlacitka */
        ImageView icon = (ImageView) findViewById(R.id.imageButton2);
        icon.setColorFilter(Color.DKGRAY);
        /* Reset pruhlednosti menu na puvodni */
        menu.setAlpha(menuAlpha);

	     /* Spust aktivitu pro nastaveni senzoru */
        Intent appearance = new Intent(ParkSceneActivity.this,
                AppearanceActivity.class);
        startActivity(appearance);
        // startActivity returns at once, so the drawing view is replaced before AppearanceActivity
        // appears. The old view is removed first, so myLayout holds only one drawing view, and
        // later readings go to the new one.
        if (drawing != null)
            myLayout.removeView(drawing);
        drawing = new CustomDrawableView(this);
        myLayout.addView(drawing);
        // The new view gets its geometry and a first draw without waiting for sensor messages.
        drawing.ChangeCar();//tu se nacte pocet senzoru v jednotlivych cidlech
        drawing.invalidate();
    }

    /**
     * Tints the info button, restores the menu alpha and opens Info; the tint is cleared in
     * onResume.
     */
    public void gotoInfo(View v) {
        /* Animace tlacitka */
        ImageView icon = (ImageView) findViewById(R.id.imageButton5);
        icon.setColorFilter(Color.DKGRAY);
		/* Reset pruhlednosti menu na puvodni */
        menu.setAlpha(menuAlpha);

		/* Spust info aktivitu */
        Intent info = new Intent(ParkSceneActivity.this,
                Info.class);
        startActivity(info);
    }

    /**
     * Same steps as gotoSettings, but without rebuilding the drawing view.
     */
    public void gotoCarColor(View v) {
        /* Animace tlacitka */
        ImageView icon = (ImageView) findViewById(R.id.imageView2);
        icon.setColorFilter(Color.DKGRAY);
		/* Reset pruhlednosti menu na puvodni */
        menu.setAlpha(menuAlpha);

		/* Spust aktivitu pro vzhled auta */
        Intent appearance = new Intent(ParkSceneActivity.this,
                AppearanceActivity.class);
        startActivity(appearance);
    }

    /**
     * Tints the button, restores the menu alpha and opens DiagnosticsActivity.
     */
    public void gotoDiagnostics(View v) {
        /* Animace tlacitka */
        ImageView icon = (ImageView) findViewById(R.id.imageButton6);
        icon.setColorFilter(Color.DKGRAY);
		/* Reset pruhlednosti menu na puvodni */
        menu.setAlpha(menuAlpha);

         // intent to open DiagnosticsActivity
        Intent diagnostics = new Intent(ParkSceneActivity.this,
                DiagnosticsActivity.class);
        startActivity(diagnostics);
    }

    /**
     * Records a user exit only when either side had live data, then finishes. The usual onPause
     * and onStop steps then unbind and may stop the service.
     */
    public void gotoExit(View v) {
        /* Animace tlacitka */
        ImageView icon = (ImageView) findViewById(R.id.imageButton4);
        icon.setColorFilter(Color.DKGRAY);
        Log.i("APP onExit - kill process - zavolat on pause a unbind");
        /* Reset pruhlednosti menu na puvodni */
        menu.setAlpha(menuAlpha);

        // if data then set flag for user exit
        if (drawing.mamePredniData || drawing.mameZadniData) {
            settings.edit().putBoolean("PARK_ACTIVITY_User_Exit", true).apply();
        }

        exit();

    }

    @Override
    public void SendDataToModule(int Type, int TransmittedBytes, Integer[] Buffer) {
    }

    /**
     * A tap brings the menu back only after menAlpha has faded it to exactly 0.3f, and schedules a
     * new fade. While the menu is still at full alpha, a tap does not push back the pending fade.
     */
    public void setAlpha(View v) {
        /* Reset pruhlednosti menu na puvodni */
        if (menu.getAlpha() == 0.3f) {
            menu.setAlpha(menuAlpha);
            myHandler.removeCallbacks(menAlpha);
            myHandler.postDelayed(menAlpha, menAlpha_time);
        }
    }

}

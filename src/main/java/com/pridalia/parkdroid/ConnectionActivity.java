package com.pridalia.parkdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pridalia.parkdroid.util.Log;

/**
 * Screen showing Wi-Fi on/off, the current network, the registered module SSID, the module
 * connection state and signal strength. It binds BackgroundWifiService while resumed and keeps the
 * MENU_ACTIVITY_ON and PARK_ACTIVITY_Bound flags in shared preferences.
 */
public class ConnectionActivity extends Activity implements ServiceCallbacks {

    private AlertDialog alertDialog;
    private AlertDialog.Builder alertDialogBuilder;

    private Intent serviceIntent;

    private BackgroundWifiService laserParkBackgroundService = null;
    // Set by bindService itself, so onPause also releases a bind not yet connected or lost.
    private boolean serviceBound = false;
    private SharedPreferences settings;
    private boolean actualWifiON;

    private Handler myHandler;
    /**
     * Posted with delays from several places, and every run shows a toast. onStop removes all
     * pending posts, so none runs after the activity is stopped.
     */
    Runnable refresh = new Runnable() {
        @Override
        public void run() {
            PrintState();
            Toast.makeText(ConnectionActivity.this, R.string.toast_refresh, Toast.LENGTH_SHORT).show();
        }
    };

    private String moduleSSID;
    private Integer actualRSSI;

    // ################## INITIAL APP FUNCTIONS ##############################
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connection_menu);
        Log.e("Connection Activity onStart");

        // inicializace z ulozenych nastaveni
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty string means no module is registered, and PrintState then shows not_registered.
        moduleSSID = settings.getString("SSID_module", "");     // SSID parkovaciho modulu
        myHandler = new Handler();

        // pripojeni k Service
        serviceIntent = new Intent("backgroundServiceIntent");
        // The class name ties the intent to BackgroundWifiService in this package, so
        // startService, bindService and stopService all reach that service.
        serviceIntent.setClassName(getPackageName(),BackgroundWifiService.class.getName());

        // definice tlacitek
        ImageButton back = (ImageButton) findViewById(R.id.im_button_back);
        ImageButton refr = (ImageButton) findViewById(R.id.im_button_refresh);
        Button addNet = (Button) findViewById(R.id.button_register_module);
        back.setOnClickListener(clickHandler);
        addNet.setOnClickListener(clickHandler);
        refr.setOnClickListener(clickHandler);

        // ---> manually show actual state after 800 ms
        myHandler.postDelayed(refresh, 800);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("Connection Activity onStart");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e("Connection Activity onReStart");
    }

    @Override
    protected void onResume() {
        // ----> aktivita: ON
        settings.edit().putBoolean("MENU_ACTIVITY_ON", true).apply();

        super.onResume();
        Log.e("Connection Activity onResume");

        // ------> ZAPNI WIFI SERVICE MODULU
        startService(serviceIntent);
        // jeste nezinicializovana promenna s bindem - navazi spojeni  s services
        if (laserParkBackgroundService == null) {
            // The field is filled only later, in onServiceConnected, so a null here means "not
            // connected yet" as well as "never bound".
            serviceBound = bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
            // The flag is set when the bind is requested, not when the connection arrives.
            settings.edit().putBoolean("PARK_ACTIVITY_Bound", true).apply();
        }
        // ---> Manually show actual state after 250 ms
        myHandler.postDelayed(refresh, 250);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("Connection Activity onPause");

        if (serviceBound) {
            unbindService(mConnection);
            serviceBound = false;
            laserParkBackgroundService = null;
            settings.edit().putBoolean("PARK_ACTIVITY_Bound", false).apply();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("Connection Activity onStop");
        // Clears every pending refresh, including the ones posted in onCreate, onResume and the
        // dialogs.
        myHandler.removeCallbacksAndMessages(null);
        // ----> aktivita: OFF
        settings.edit().putBoolean("MENU_ACTIVITY_ON", false).apply();

        // Stop services onStop only if setting Boot is NOT active
        if(!settings.getBoolean("Service_On_Boot", true)){
            Log.e("Connection onStop turn off wifiserv");
            stopService(serviceIntent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("Connection Activity onDestroy");
    }
    // ################## END OF INITIAL APP FUNCTIONS ########################

    // ###################### COMMON FUNCTIONS ################################

    // navigation buttons
    View.OnClickListener clickHandler = new View.OnClickListener() {
        public void onClick(View view) {

            switch (view.getId()) {

                case R.id.button_register_module:
                    // Opens the system Wi-Fi picker. Request code 5 must match the check in
                    // onActivityResult.
                    Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
                    intent.putExtra("only_access_points", true);
                    intent.putExtra("extra_prefs_show_button_bar", true);
                    intent.putExtra("wifi_enable_next_on_connect", true);
                    ConnectionActivity.this.startActivityForResult(intent, 5);
                    // stop background wifi service
                    if (serviceBound) {
                        unbindService(mConnection);
                        serviceBound = false;
                        laserParkBackgroundService = null;
                        settings.edit().putBoolean("PARK_ACTIVITY_Bound", false).apply();
                    }
                    stopService(serviceIntent);
                    break;
                case R.id.im_button_back: {
                    ConnectionActivity.this.finish();
                    break;}

                case R.id.im_button_refresh: {
                    PrintState();
                    // Removing first keeps only one pending refresh, however often the button is
                    // tapped.
                    myHandler.removeCallbacks(refresh);
                    myHandler.postDelayed(refresh, 1000);
                    break;}

                default:
                    break;
            }
        }
    };

// ################## CONNECTION METHODS & FUNCTIONS ###################

    // service onConnection - assign class member to local binder
    private ServiceConnection mConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The cast requires the binder to be BackgroundWifiService.MyBinder, otherwise it
            // throws ClassCastException.
            BackgroundWifiService.MyBinder myBinder = (BackgroundWifiService.MyBinder) iBinder;
            // nastaveni referencni promenne na aktualni hodnotu
            laserParkBackgroundService = myBinder.getService();
            Log.i("DIAG serviceConnection connected");
            // nastaveni volani - samotne spusteni od prave Service
            laserParkBackgroundService.setCallbacks(ConnectionActivity.this);
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            // Only called on an unexpected loss, not on unbindService, which is why onPause clears
            // the field itself.
            laserParkBackgroundService = null;
            Log.i("DIAG serviceConnection disconnected");
        }
    };

    // ###################### WIFI METHODS ################################
    public String getWifiName(Context context) {
        actualRSSI = 0;
        actualWifiON = false;
        // get handle to wifi service
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // get actual name of AP if wifi is ON
        if (manager.isWifiEnabled()) {
            actualWifiON = true;
            WifiInfo wifiInfo = manager.getConnectionInfo();
            NetworkInfo.DetailedState state;

            if (wifiInfo != null) {
                state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                // actual connected state of wifi TO AP
                if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    // With 101 levels the result lies in 0..100, which PrintState shows as a
                    // percentage.
                    actualRSSI = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 101);
                    return wifiInfo.getSSID();
                }
            }
        }
        return "";
    }

    /**
     * Strips at most one leading and one trailing quote: "\"Garage\"" becomes Garage, and Garage
     * stays unchanged. orn must not be null.
     */
    private String unornamatedSsid(String orn) {
        // unornamate SSID - remove first and last char if it is quotation mark
        return orn.replaceFirst("^\"", "").replaceFirst("\"$", "");
    }

    // SUCCESSFUL RETURN FROM PICKING WIFI = generate dialogue to user to confirm this wifi
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both OK and CANCELED offer the network connected now, which is read again here rather
        // than taken from the picker's result.
        if (resultCode == Activity.RESULT_OK && (requestCode == 5)) {
            if (!getWifiName(this).isEmpty()) {

                moduleSSID = unornamatedSsid(getWifiName(this));
                // Create alert dialogue fill text from string values
                alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.confirm_module);
                alertDialogBuilder.setMessage(getString(R.string.register) + " " + moduleSSID + " " + getString(R.string.as_new_module) + "?")
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Registernetwork reads the SSID again at the moment of the click,
                                // so it stores whatever is connected then.
                                Registernetwork();

                                // turn on background service after registration again - after this will be AP registered
                                startService(serviceIntent);
                                // 6 sec delay - Service need more time
                                myHandler.postDelayed(refresh, 6000);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Toast.makeText(ConnectionActivity.this, R.string.registration_cancelled, Toast.LENGTH_LONG).show();
                                // turn on background service after registration again - after this will be AP registered
                                startService(serviceIntent);
                                // delay for service start
                                myHandler.postDelayed(refresh, 1000);
                            }
                        }
                );
                // create and show the alert dialog
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            } else {
                Toast.makeText(this, R.string.registration_failed, Toast.LENGTH_LONG).show();
            } // end of else
        }
        // wifi selection was cancelled - offer the currently connected network
        else if (resultCode == Activity.RESULT_CANCELED && (requestCode == 5)) {
            if (!getWifiName(this).isEmpty()) {

                moduleSSID = unornamatedSsid(getWifiName(this));
                // Create alert dialogue fill text from string values
                alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.confirm_module);
                alertDialogBuilder.setMessage(getString(R.string.register) + " " + moduleSSID + " " + getString(R.string.as_new_module) + "?")
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Registernetwork();

                                // turn on background service after registration again - after this will be AP registered
                                startService(serviceIntent);
                                // 6 sec delay - Service need more time
                                myHandler.postDelayed(refresh, 6000);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Toast.makeText(ConnectionActivity.this, R.string.registration_cancelled, Toast.LENGTH_LONG).show();
                                // turn on background service after registration again - after this will be AP registered
                                startService(serviceIntent);
                                // delay for service start
                                myHandler.postDelayed(refresh, 1000);
                            }
                        }
                );
                // create and show the alert dialog
                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else {
                Toast.makeText(this, R.string.registration_failed, Toast.LENGTH_LONG).show();
            } // end of else
        }

        else {
            // request KO
            Toast.makeText(this, R.string.registration_failed, Toast.LENGTH_SHORT).show();
        }
    }

    // ###################### CUSTOM METHODS ################################
    // SHOW ACTUAL WIFI STATE AND LAST SAVED MODULE
    public void PrintState() {
        // Refresh actual WIFI state
        String actualWifiSSID = unornamatedSsid(getWifiName(this));
        // actual status of WIFI
        TextView act_wifi_tv = (TextView) findViewById(R.id.wifi_state_value);
        // actualWifiON and actualRSSI come from the getWifiName call at the top of this method, so
        // that call must stay before these reads.
        if (actualWifiON) {
            act_wifi_tv.setText(R.string.on);
        } else {
            act_wifi_tv.setText(R.string.off);
        }
        // actual network name
        TextView act_net_tv = (TextView) findViewById(R.id.actual_network_value);
        if (actualWifiSSID.equals("") || actualWifiSSID.isEmpty())
            act_net_tv.setText(R.string.no_network);
        else act_net_tv.setText(actualWifiSSID);

        // registered module name
        moduleSSID = settings.getString("SSID_module", "");
        TextView suff_tv = (TextView) findViewById(R.id.reg_module_value);
        // Re-read from settings so that a registration made in Registernetwork shows up on the
        // next refresh.
        if (moduleSSID.equals("") || moduleSSID.isEmpty())
            suff_tv.setText(R.string.not_registered);
        else suff_tv.setText(moduleSSID);

        // state of connection to MODULE
        TextView connTV = (TextView) findViewById(R.id.conn_state_value);
        // Static flag owned by BackgroundWifiService, read without a binding.
        if (BackgroundWifiService.wifiConnectedState) {
            connTV.setText(R.string.connected);
        } else {
            connTV.setText(R.string.disconnected);
        }

        // signal connection strength to ACCESS POINT
        TextView rssiTv = (TextView) findViewById(R.id.signal_strength_value);
        // actualRSSI is 0 unless getWifiName found a connected network.
        rssiTv.setText(actualRSSI.toString() + "%");

    }

    /**
     * Stores the currently connected SSID as the module.
     */
    public void Registernetwork() {
        // get actual wifi name
        moduleSSID = unornamatedSsid(getWifiName(this));
        settings.edit().putString("SSID_module", moduleSSID).apply();

        // registered network is already set in the service -> update it there as well
        if (BackgroundWifiService.SSID_module != null) {
            // The service's static copy is only overwritten when it is already set.
            BackgroundWifiService.SSID_module = moduleSSID;
        }
        Toast.makeText(ConnectionActivity.this, getString(R.string.connecting_new_module) + " " + moduleSSID, Toast.LENGTH_LONG).show();

    }

    // interface - exit
    public void exit() {
        // Only logs; the activity is not finished here.
        Log.e("Conn finish()");
    }

    // this activity is not using these methods -> only implemented for the ServiceCallbacks interface
    public void SendDataToModule(int type, int length, Integer[] data) {}
    /**
     * No-op, like SendDataToModule: this screen ignores module data.
     */
    public void TakeDataFromModule(int type, int length, Integer[] data) {}
}

/*
 * Runs a long-lived background service that watches Wi-Fi broadcasts for the network whose SSID is
 * stored in preferences. Once the phone is on that network, it reads a TCP stream from a fixed
 * host and port on a worker thread. The thread posts messages to deviceHandler on the main looper:
 * 0 when the connection ends, 1 on the first received chunk, and 2 with each chunk of bytes. The
 * handler rebuilds checksummed frames from those bytes, starts or closes ParkSceneActivity, and
 * hands frames to a bound activity through ServiceCallbacks. A GPS listener reports speed the same
 * way, and at speed it stops the link and switches Wi-Fi off until gpsTimeout turns it back on.
 * startSearch, the broadcast receiver and handler case 0 form a loop in which each failed or ended
 * attempt schedules another search, with most state held in static fields shared by all of them.
 */
package com.pridalia.parkdroid;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.pridalia.parkdroid.util.Log;
import com.pridalia.parkdroid.util.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Started as a sticky service and also bound: onBind returns MyBinder so an activity can reach
 * this same instance and call setCallbacks on it.
 */
public class BackgroundWifiService extends Service {

    //ruzne globalni promenne
    private int netId;
    /**
     * Assigned by NetworkThread.run and closed both in that thread's finally block and in
     * onDestroy, where closing it unblocks a pending read.
     */
    private Socket socket;
    /**
     * Resolved with InetAddress.getByName on the worker thread after the process has been bound to
     * a Wi-Fi network, so on API 21 and later the lookup goes through that network.
     */
    private static final String SERVER_IP = "sensor-unit.example";
    private static final int SERVERPORT = 50000; //TCP
    /**
     * Milliseconds between startSearch runs, taken from spin_choices by the stored Search_Interval
     * index in onCreate and again in onStartCommand.
     */
    private static int scanperiod; //jak casto hledame sit modulu
    /**
     * Minimum time between GPS updates passed to requestLocationUpdates; the distance argument is
     * always 0, so only this time throttles updates.
     */
    private static int gpsScanPeriod; //jak casto vyzadujeme update o poloze
    PowerManager powerManager;
    PowerManager.WakeLock partialWakeLock;
    PowerManager.WakeLock screenDimWakelock;
    /**
     * Set by startSearch and cleared by the first scan-results broadcast it lets through, and also
     * by every Wi-Fi state or network state broadcast, so later results are ignored until
     * startSearch runs again.
     */
    private boolean serviceInitiatedScan; //abychom reagovali jen na scany spustene touto sluzbou
    PowerManager.WakeLock fullWakeLock;
    NotificationManager notificationManager;
    private static final int NOTIFICATION_ID = 100;
    Notification notification;
    Intent notificationIntent;
    PendingIntent pendingIntent;
    /**
     * True while the service believes it launched ParkSceneActivity itself; only then does the
     * handler call serviceCallbacks.exit to close it again.
     */
    private static boolean flagForceStartedApp;
    /**
     * Set when startActivity is issued and cleared once preferences report PARK_ACTIVITY_ON or a
     * connection succeeds; while set, the handler will not close the activity, which covers the
     * gap before it has started.
     */
    private boolean flagLaunchingActivity;
    private WifiManager.WifiLock wifilock;
    private WifiManager wifimanager;
    private LocationManager locationManager;
    /**
     * Frame buffer, allocated with LenMessage + 4 slots when a valid type byte arrives; payload
     * fills indexes 0 to LenMessage - 1, and the last four slots later receive the header, length
     * and type for the checksum.
     */
    private static Integer[] message;//pole pro ulozeni prichozich dat
    private static int typDat;
    private static int LenMessage;
    private static int indexDat;
    /**
     * States of the byte parser in handler case 2, visited in order header, length, type, data;
     * they persist between messages, so a frame may arrive split over several socket reads.
     */
    private static boolean cekamHlavicku, cekamPocetDat, cekamTypDat, cekamData; //promenne pro tvorbu ramce z TCP streamu
    /**
     * Latest decoded state: aktivniPredek and aktivniZadek come from Tools.testBit(0, message[1])
     * of type 76 and 92 frames, and predekVidi from the distances of a type 74 frame; together
     * they decide whether the activity is launched or closed.
     */
    private static boolean aktivniPredek, aktivniZadek, predekVidi; //stav predku a zadku
    /**
     * Previous byte while hunting for the header; reset to 0 when a frame completes, so a new
     * header needs two fresh 255 bytes.
     */
    private static int by_last; // posledni zpracovany byte, pro rozpoznani hlavicky
    private static SharedPreferences settings; //nastaveni aplikace
    /**
     * Indexed by the stored Search_Interval value: index 0 reruns the search every 2000 ms, index
     * 4 every 15000 ms.
     */
    private int[] spin_choices = {2000, 3000, 5000, 8000, 15000}; //intervaly pro spinner, na nich zalezi interval hledani wifi siti
    /**
     * Mirror of the Use_GPS preference; forced to false and stored when the device lacks the GPS
     * feature.
     */
    private boolean Flag_GPS_speed;
    /**
     * Mirror of GPS_DISABLED_WIFI, stored so the state survives a service restart; true means the
     * speed rule cut the link and Wi-Fi stays off until gpsTimeout or a new connection clears it.
     */
    private boolean FLAG_GPS_disabled_wifi;
    /**
     * Carries only startSearch, so removeCallbacksAndMessages(null) on it cancels any pending
     * search without touching other work.
     */
    private Handler mStartStopScanHandler;
    /**
     * Carries only gpsTimeout, so clearing it cancels a pending Wi-Fi re-enable.
     */
    private Handler mGpsTimeoutHandler;
    /**
     * Public static so other classes can read the link state; socketConnectedState goes true in
     * handler case 1 and false in case 0, while wifiConnectedState and wifiConnectingState decide
     * whether broadcasts start a new search.
     */
    public static boolean socketConnectedState;
    public static boolean wifiConnectedState;
    public static boolean wifiConnectingState;
    public static boolean wifiON;

    /**
     * Compared both bare and wrapped in double quotes, because WifiInfo and WifiConfiguration
     * report SSIDs in quotes while ScanResult does not; empty means no module network is set and
     * no connection is attempted.
     */
    public static String SSID_module = ""; //ssid modulu

    /**
     * Used both to create the channel on API 26+ and for every notification built here; the two
     * must match for notifications to show.
     */
    private String NOTIFICATION_CHANNEL_ID = "LaserPark";

    private final IBinder mBinder = new MyBinder(); //binder pro aktivitu
    /**
     * Static, so it is shared by all instances; set through setCallbacks and checked for null
     * before each use.
     */
    private static ServiceCallbacks serviceCallbacks;
    //staticka reference na interface serviceCallbacks pro komunikaci tam a zpet

    private WifiBroadcastReceiver wifiBroadcastReceiver = new WifiBroadcastReceiver();

    /**
     * Replaced by a new thread each time the module network is confirmed; it is stopped through
     * its run flag or by closing the socket.
     */
    private NetworkThread mNetworkThread;

    @Override
    public void onCreate() {

        Log.i("WIFISERV onCreate() volam funkci onCreate");

        // These three actions are the only ones WifiBroadcastReceiver handles; any other action
        // falls through all its branches.
        IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        broadcastFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        broadcastFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        registerReceiver(wifiBroadcastReceiver, broadcastFilter);

        // Created without a Looper argument, both handlers use the main thread's looper, so
        // startSearch and gpsTimeout run on the same thread as the receiver and deviceHandler.
        mStartStopScanHandler = new Handler();
        mGpsTimeoutHandler = new Handler();

        wifiConnectingState = false;
        wifiConnectedState = false;
        flagForceStartedApp = false;
        flagLaunchingActivity = false;

        cekamHlavicku = true; //promenne pro skladani ramce
        by_last = 0;
        cekamPocetDat = false;
        LenMessage = 0;
        cekamTypDat = false;
        typDat = 0;
        cekamData = false;
        indexDat = 0;
        aktivniPredek = false;
        predekVidi = false;
        aktivniZadek = false;
        gpsScanPeriod = 3 * 1000;

        serviceInitiatedScan = false;

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty default means no module network is configured; the receiver and startSearch
        // then skip connecting.
        SSID_module = settings.getString("SSID_module", ""); //nacteni ssid
        Flag_GPS_speed = settings.getBoolean("Use_GPS", true);  //jestli pouzivame gps pro rychlost
        // Read back so a link cut by the speed rule before a restart is still treated as cut, and
        // the GPS block below resumes tracking.
        FLAG_GPS_disabled_wifi = settings.getBoolean("GPS_DISABLED_WIFI", false); //jestli jsme vypli Wifi kvuli rychlosti


        Log.i("WIFISERV onCreate() nactene ssid z sharedprefs je:" + SSID_module);
        // The stored index picks the interval; for example a stored 2 gives spin_choices[2] = 5000
        // ms between searches.
        scanperiod = spin_choices[settings.getInt("Search_Interval", 0)]; //casovac hledani je nastaven podle spinneru

        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


        // Notification channels exist only from API 26; low importance keeps the persistent
        // notification silent.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "LaserPark Notifications", importance);
            mChannel.setDescription("LaserPark notification channel");
            mChannel.enableLights(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Tapping the notification opens ParkSceneActivity in a fresh task, since CLEAR_TASK
        // combined with NEW_TASK drops any existing task for it first.
        notificationIntent = new Intent(this, ParkSceneActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // Notification for the connected state; handler case 1 reuses this same object for
        // startForeground on devices below API 26.
        notification = new NotificationCompat.Builder(this,NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getResources().getString(R.string.app_name)) //text titulku notifikace
                .setContentText(getResources().getString(R.string.notification_text)) //text notifikace
                .setTicker(getResources().getString(R.string.notification_ticker)) //text kratke zpravy
                .setSmallIcon(R.drawable.parkdroidicon) //ikonka notifikace
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();

        // On API 26+ the service enters the foreground here and stays there; below 26 foreground
        // state follows the connection, started in handler case 1 and dropped in case 0 and
        // startSearch.
        try {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            Log.e(" Error starting foreground Android Oreo+ ");
        }

        // Without the Wi-Fi feature or a WifiManager the service shows a toast and asks to stop
        // itself.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI)) {
            //inicializace wifi
            wifimanager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifimanager == null) {
                Toast.makeText(this, R.string.toast_wifi_not_supported, Toast.LENGTH_SHORT).show();
                stopSelf();
            } else {
                wifiON = wifimanager.isWifiEnabled();
            }
        } else { //telefon nema wifi
            Toast.makeText(this, R.string.toast_wifi_not_supported, Toast.LENGTH_LONG).show();
            stopSelf();
        }

        // A full-mode lock keeps the Wi-Fi radio active while the phone is idle; it is acquired
        // once the module network is confirmed and released on disconnect or destroy.
        wifilock = wifimanager.createWifiLock(WifiManager.WIFI_MODE_FULL, "wifizamek");

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // Not reference counted, so a single release drops it however many acquires ran; the
        // acquire sites check isHeld first anyway.
        screenDimWakelock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "laserpark:screendimwakelock");
        screenDimWakelock.setReferenceCounted(false);

        if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS))
        {
            locationManager = (LocationManager)    getSystemService(Context.LOCATION_SERVICE);
            // When the previous run ended with Wi-Fi off because of speed, GPS is restarted at
            // once so gpsTimeout can switch Wi-Fi back on when speed drops.
            if (FLAG_GPS_disabled_wifi) {
                // From API 23 fine location must be granted at runtime; without it GPS is not
                // requested and Wi-Fi is only restored by onDestroy or a later connection.
                if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Log.i("WIFISERV BroadcastReceiver() SCAN_RESULTS_AVAILABLE, connected to wifi BUILD.VERSION > M a nemame povoleni k GPS");

                } else {
                    //povoleni mame, pozadam o update polohy a rychlosti
                    if (locationManager != null)
                    {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsScanPeriod, 0, gpsSpeed);
                    }

                    if (!screenDimWakelock.isHeld()) {
                        screenDimWakelock.acquire();
                    }
                    mGpsTimeoutHandler.removeCallbacksAndMessages(null); //smazat vsechny casovace
                    // If no fix with speed arrives within 5000 ms, gpsTimeout restores Wi-Fi; each
                    // fix with speed clears and reposts this timer.
                    mGpsTimeoutHandler.postDelayed(gpsTimeout, 5000); //casovac, jestli do 5 sekund neco prijde z gps

                    // Replaces the connected notification with the Wi-Fi-off one under the same
                    // id, so only one is shown.
                    notificationManager.cancelAll();
                    Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                            .setContentTitle(getResources().getString(R.string.notification_title_GPS)) //text titulku notifikace
                            .setContentText(getResources().getString(R.string.notification_text_GPS)) //text notifikace
                            .setTicker(getResources().getString(R.string.notification_ticker_GPS)) //text kratke zpravy
                            .setSmallIcon(R.drawable.parkdroidicon_off) //ikonka notifikace
                            .setPriority(NotificationCompat.PRIORITY_LOW)
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .build();
                    notificationManager.notify(NOTIFICATION_ID, notification);
                }

            }
        }
        else //gps ve smartphonu neni
        {
            // Without GPS the speed rule can never apply, and storing false keeps the setting
            // consistent for the activities that read it.
            Flag_GPS_speed = false;
            settings.edit().putBoolean("Use_GPS", false).apply();
        }

        // With Wi-Fi off no search is posted here; the WIFI_STATE_ENABLED broadcast starts one
        // when Wi-Fi comes on.
        if (wifiON) {
            mStartStopScanHandler.postDelayed(startSearch, 1000);
        }
    }

    /**
     * Re-reads preferences on each start request so settings changed while the service runs take
     * effect; a new scanperiod applies from the next scheduled search, and START_STICKY asks the
     * system to recreate the service after it is killed.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i("WIFISERV onStartCommand() volam funkci OnStartCommand");
        Flag_GPS_speed = settings.getBoolean("Use_GPS", true);  //jestli pouzivame gps pro rychlost
        FLAG_GPS_disabled_wifi = settings.getBoolean("GPS_DISABLED_WIFI", false); //jestli jsme vypli Wifi kvuli rychlosti

        SSID_module = settings.getString("SSID_module", "");
        scanperiod = spin_choices[settings.getInt("Search_Interval", 0)];

        Log.i("WIFISERV onStartCommand() nactene ssid z sharedprefs je:" + SSID_module);

        return START_STICKY;
    }


    public IBinder onBind(Intent intent)
    {
        Log.e("WIFISERV onbind true");

        return mBinder;
    }

    /**
     * Returning false means the system will not call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {

        Log.e("WIFISERV onunbind bound false");
        return false;
    }

    public void onDestroy()
    {
        // Shutdown order: stop the reader, close the socket, release locks and notifications,
        // cancel queued work, stop GPS, restore Wi-Fi, and unregister the receiver last.
        super.onDestroy();

        Log.i("WIFISERV onDestroy() volani metody destroy");

        if (mNetworkThread != null) {
            // Clearing the flag first makes the read loop stop at its next pass, so no further
            // data messages follow.
            mNetworkThread.run = false;
        }

        try {
            // Gives the thread 750 ms to notice the flag before the socket is forced closed below.
            Thread.sleep ( 750 );
        } catch ( InterruptedException e ) {
            e.printStackTrace();
        } catch ( Exception e ) {
            e.printStackTrace();
        }


        if (socket != null) {
            try {
                socket.close();
                // The closed socket ends the thread, which posts message 0 on its way out; waiting
                // for it lets the removal below drop that message.
                mNetworkThread.join(750);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (wifilock.isHeld()) {
            wifilock.release();
        }

        if (screenDimWakelock.isHeld())
            screenDimWakelock.release();

        // Removes every notification, including the Wi-Fi-off one, and leaves the foreground
        // state.
        notificationManager.cancelAll();
        stopForeground(true);

        // Cancelling queued searches and the GPS timeout keeps those runnables from touching the
        // released locks and managers after destroy.
        mStartStopScanHandler.removeCallbacksAndMessages(null);
        mGpsTimeoutHandler.removeCallbacksAndMessages(null);
        // Otherwise a late message 0 schedules a new search on the destroyed service.
        deviceHandler.removeCallbacksAndMessages(null);


        // GPS updates are only removed when speed tracking is on, matching the only paths that
        // requested them.
        if (Flag_GPS_speed)
        {
            if (locationManager != null)
            {
                locationManager.removeUpdates(gpsSpeed);

            }
        }

        // If the speed rule left Wi-Fi off, it is switched back on so the phone is not left
        // without Wi-Fi once the service is gone.
        if (FLAG_GPS_disabled_wifi) {
            wifimanager.setWifiEnabled(true);
        }

        // Unregistered last so broadcasts arriving during shutdown still reach a live receiver;
        // registerReceiver in onCreate must pair with this call.
        unregisterReceiver(wifiBroadcastReceiver);

    }

    /**
     * Called by the bound activity after MyBinder.getService; passing null detaches it, after
     * which frame forwarding and exit requests do nothing.
     */
    public void setCallbacks(ServiceCallbacks callbacks)
    {
        BackgroundWifiService.serviceCallbacks = callbacks;

    }

    /**
     * Forwards a frame or GPS reading to the bound activity: type 256 carries one speed value, any
     * other type is a frame type byte, with length payload entries followed by four header slots
     * in buffer.
     */
    public void TakeDataFromModule(int type, int length, Integer[] buffer)
    {
        if (serviceCallbacks != null)
        {

            serviceCallbacks.TakeDataFromModule(type, length, buffer);
        }

    }

    public void SendDataToModule(int type, int length, Integer[] buffer) {}


    //vlakno zajistujici data od modulu
    private class NetworkThread extends Thread {
        /**
         * Cooperative stop flag, set true by whoever starts the thread and cleared by onDestroy,
         * handler case 0 or the speed rule; it is only checked between reads, so a blocked read
         * ends only on data, timeout or socket close.
         */
        boolean run = false;
        InputStream nis;
        /**
         * True from the start of run until the end of its finally block.
         */
        boolean isRunning = false;
        int read; //pocet prectenych bytu

        /**
         * Binds the process to Wi-Fi, connects to SERVER_IP:SERVERPORT, sends message 1 after the
         * first chunk and message 2 for each chunk, and always ends by sending message 0 from
         * finally, whatever stopped it.
         */
        @Override
        public void run() {
            isRunning = true;

            byte[] buffer;
            InetSocketAddress isa;
            InetAddress inetAddress;
            try {
                // A 500 ms pause after the module network was reported, before any network call.
                Thread.sleep(500);
                Log.i("WIFISERV NetworkThread: Creating socket");
                //projdeme dostupne site a proces navazeme na wifi
                ConnectivityManager connManager =(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connManager!= null) {
                    // From API 21 every Wi-Fi network found is bound as the process default, so
                    // the socket and the name lookup go through Wi-Fi even when mobile data is
                    // also up; with several Wi-Fi entries the last one bound wins.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Log.i("WIFISERV NetworkThread: API >= Lolipop - test pripojeni");
                        Network[] netArray = connManager.getAllNetworks();
                        if (netArray != null && netArray.length > 0) {
                            for (int i=0; i<netArray.length; i++) {
                                NetworkInfo ni = connManager.getNetworkInfo(netArray[i]);
                                if (ConnectivityManager.TYPE_WIFI == ni.getType()) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        connManager.bindProcessToNetwork(netArray[i]);
                                    } else {
                                        ConnectivityManager.setProcessDefaultNetwork(netArray[i]);
                                    }
                                }
                            }
                        }
                    } else { //API < LOLLIPOP
                        // Below API 21 there is no per-process binding; the networks are only
                        // logged and the socket uses the system default route.
                        NetworkInfo[] netArray = connManager.getAllNetworkInfo();
                        if (netArray != null) {
                            for (NetworkInfo ni : netArray) {
                                if (ni.getState() == NetworkInfo.State.CONNECTED) {
                                    if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                                        Log.i("WIFISERV NetworkThread: API < Lolipop, Network Type = WIFI, Network State = Connected");
                                    }
                                }
                            }
                        }
                    }

                    // A failed lookup throws UnknownHostException, which ends the thread through
                    // the catch below and its finally block.
                    inetAddress = InetAddress.getByName(SERVER_IP);
                    Log.i("WIFISERV NetworkThread: HOST NAME: " + inetAddress.getHostName() + " HOST ADDRESS: " + inetAddress.getHostAddress());

                    isa = new InetSocketAddress(inetAddress, SERVERPORT);
                    socket = new Socket();

                    // Binding to null picks an ephemeral local port and address; connect without a
                    // timeout then waits for the system's TCP connect timeout.
                    socket.bind(null);
                    socket.connect(isa);
                    if (socket.isConnected()) {
                        nis = socket.getInputStream();
                        Log.i("WIFISERV NetworkThread: Socket created, timeout set to " + 3000 + ", stream assigned");
                        buffer = new byte[4096];

                        //prvni prijata data znamenaji uspesne pripojeni
                        if((read = nis.read(buffer, 0, 4096)) != -1 && run) {
                            deviceHandler.obtainMessage(1).sendToTarget();
                        }
                        while (read != -1 && run)//cteni dat ze streamu
                        {
                            // Copies exactly read bytes because buffer is overwritten by the next
                            // read while the handler may still be holding the previous message.
                            byte[] tempdata = new byte[read];
                            System.arraycopy(buffer, 0, tempdata, 0, read);


                            deviceHandler.obtainMessage(2,0,0,tempdata).sendToTarget();

                            // With the menu activity closed a 3600 ms read timeout applies, so
                            // silence from the module ends the connection through
                            // SocketTimeoutException; with it open, reads block without limit. The
                            // timeout is set only after the first chunk, so the first read never
                            // times out.
                            if( settings.getBoolean("MENU_ACTIVITY_ON",false) == false) //bez menu hlidame timeout
                            {
                               socket.setSoTimeout(3600);
                            }
                            else
                            {
                             socket.setSoTimeout(0);
                            }

                            read = nis.read(buffer, 0, 4096);
                        }
                    }
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                Log.i("WIFISERV NetworkThread: SocketTimeoutException");
            } catch (SecurityException e) {
                e.printStackTrace();
                Log.i("WIFISERV NetworkThread: SecurityException");
            } catch (UnknownHostException e) {
                e.printStackTrace();
                Log.i("WIFISERV NetworkThread: UnknownHostException");
            } catch (IOException e) {
                e.printStackTrace();
                Log.i("WIFISERV NetworkThread: IOException");
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("WIFISERV NetworkThread: Exception");
            } finally {
                // The stream is closed only if the socket connected, since nis is only assigned
                // after a successful connect.
                try {
                    if (socket.isConnected())
                        nis.close();
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Message 0 is sent whether or not the connection ever succeeded, so the handler
                // resets state and schedules a new search in every case.
                deviceHandler.obtainMessage(0).sendToTarget();
                Log.i("WIFISERV NetworkThread: Finished");
                isRunning = false;
            }
        }
    }


    //LocationListener pro cteni rychlosti z GPS, podle rychlosti nastavuje casovac gpsTimeout
    private LocationListener gpsSpeed = new LocationListener() {

        // Converts the fix speed from m/s to km/h and picks the next gpsTimeout delay from it; for
        // example 12.5 m/s gives 12.5 * 3600 / 1000 = 45 km/h, which falls in the 30 to 49 band
        // and posts the timeout at 7000 ms.
        public void onLocationChanged(Location location) {
            Log.i("WIFISERV locationlistener onlocationchange");
            // One-element payload for type 256; it stays 0 only until one of the branches below
            // fills it, with -100 when the fix has no speed.
            Integer[] message = {0};
            if (location != null) {
                if (location.hasSpeed()) {
                    // The int cast truncates, so 11.1 m/s gives 39.96 and becomes 39 km/h, just
                    // below the 40 km/h limit.
                    Integer speedKmh = (int) (location.getSpeed() * 3600 / 1000); //metry za sekundu prevedeme na kilometry za hodinu

                    // Each fix with speed restarts the timeout; fixes without speed leave the
                    // previous timer running.
                    mGpsTimeoutHandler.removeCallbacksAndMessages(null);


                    //pri rychlosti od 40 km/h ukoncime spojeni a wifi se vypne
                    if (Flag_GPS_speed && socketConnectedState && FLAG_GPS_disabled_wifi == false && speedKmh >= 40) {
                        FLAG_GPS_disabled_wifi = true;
                        settings.edit().putBoolean("GPS_DISABLED_WIFI", true).apply();
                        mNetworkThread.run = false;
                    }

                    // Below 30 km/h the timeout fires on the next main-loop pass and restores
                    // Wi-Fi. Between 30 and 39 km/h the 7000 ms timer keeps being reset by fixes
                    // arriving every 3000 ms, so Wi-Fi stays off until speed falls below 30 or
                    // fixes stop.
                    if(speedKmh < 30)
                    {
                        mGpsTimeoutHandler.postDelayed(gpsTimeout, 0);
                    }
                    else if (speedKmh < 50)
                    {
                        mGpsTimeoutHandler.postDelayed(gpsTimeout, 7000);
                    }
                    else if (speedKmh < 100)
                    {
                        mGpsTimeoutHandler.postDelayed(gpsTimeout, 9000);
                    }
                    else //nejdelsi casovac
                    {
                        mGpsTimeoutHandler.postDelayed(gpsTimeout, 12000);
                    }


                    message[0] = speedKmh;

                } else //poloha je, ale neni rychlost
                {
                    message[0] = -100;
                }

                // Forwarded only while the PARK_ACTIVITY_Bound preference reports the activity
                // bound; otherwise the reading is dropped.
                if (settings.getBoolean("PARK_ACTIVITY_Bound",false) == true)
                {
                    TakeDataFromModule(256, 1, message); //typ 256 = gps, pocet hodnot 1
                    Log.i("WIFISERV GPS speed odeslal message do mainactivity.Takedatafrommodule() AKTUAL GPS SPEED: " + message[0]  );
                }
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        public void onProviderEnabled(String provider) {

        }

        // Reports -100 as for a fix without speed, then restores Wi-Fi after 500 ms through
        // gpsTimeout, since a disabled provider delivers no more fixes.
        public void onProviderDisabled(String provider) {
            Integer[] message = {0};
            message[0] = -100;

            if (settings.getBoolean("PARK_ACTIVITY_Bound",false) == true)
            {
                TakeDataFromModule(256, 1, message); //typ 256 = gps, pocet hodnot 1
                Log.i("WIFISERV devicehandler 2 odeslal message do mainactivity.Takedatafrommodule()" );
            }

            mGpsTimeoutHandler.postDelayed(gpsTimeout, 500);
        }
    };

    //obsluha zprav ze sitoveho vlakna: 0 odpojeno, 1 pripojeno, 2 data
    public Handler deviceHandler = new Handler() {

        // Runs on the main looper, so thread messages and the message 0 that the receiver posts
        // are handled one at a time alongside the receiver and runnables.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);


            // Activity, menu, exit and auto-start state are read fresh from preferences for each
            // message, not cached in fields.
            boolean bindtoactivity = settings.getBoolean("PARK_ACTIVITY_Bound",false);
            boolean activityOn = settings.getBoolean("PARK_ACTIVITY_ON",false);
            boolean menuOn = settings.getBoolean("MENU_ACTIVITY_ON",false);
            boolean flagUSER_EXIT = settings.getBoolean("PARK_ACTIVITY_User_Exit", false);
            boolean autoBoot = settings.getBoolean("Service_On_Boot", true);

            // Once the activity reports itself running, a launch is no longer in flight and the
            // service may close it later.
            if (activityOn == true)
            {
                flagLaunchingActivity = false; //aktivita uz bezi
            }


            switch (msg.what) {
                case 0:
                    //disconnected
                   Log.i("WIFISERV Devicehandler 0  jsme odpojeni");

                    // With the speed rule active Wi-Fi is switched off here; the disabling
                    // broadcast then posts another message 0, which finds socketConnectedState
                    // already false and, with wifiON false, schedules no search.
                    if (FLAG_GPS_disabled_wifi)
                    {
                        wifimanager.setWifiEnabled(false);
                    }
                    // Only the first message 0 after a connection tears down; later ones, from
                    // receiver broadcasts or a failed connect, only reset the flags and
                    // reschedule.
                    if (socketConnectedState) //jen kdyz jsme byli pripojeni
                    {
                        if (mNetworkThread != null) {
                            mNetworkThread.run = false;
                        }
                        // Closes the activity only when it is running with the menu closed, the
                        // service launched it, auto start is on and the launch has completed.
                        if (activityOn == true && menuOn == false && flagForceStartedApp == true && autoBoot == true && flagLaunchingActivity == false) {

                            if (serviceCallbacks != null) {
                                serviceCallbacks.exit();
                            }
                            Log.i("WIFISERV Devicehandler 0 vypnout aktivitu - service callbacks.exit");
                            flagForceStartedApp = false;

                        }

                       notificationManager.cancelAll();

                        // A normal disconnect with GPS on stops GPS and the screen lock; a
                        // speed-rule disconnect keeps GPS running, shows the Wi-Fi-off
                        // notification and holds the screen lock so fixes keep coming for
                        // gpsTimeout; with GPS off only the lock is released.
                        if (FLAG_GPS_disabled_wifi == false && Flag_GPS_speed == true ) {
                            if (locationManager != null) {
                                locationManager.removeUpdates(gpsSpeed);
                            }
                            if (Build.VERSION.SDK_INT < 26) {
                                stopForeground(true);
                            }
                            if (screenDimWakelock.isHeld()) {
                                screenDimWakelock.release();
                            }
                        }
                        else if (FLAG_GPS_disabled_wifi == true && Flag_GPS_speed == true ) {
                            //wifi je vypnuta kvuli rychlosti, dame notifikaci
                            Notification notification = new NotificationCompat.Builder(BackgroundWifiService.this, NOTIFICATION_CHANNEL_ID)
                                    .setContentTitle(getResources().getString(R.string.notification_title_GPS)) //text titulku notifikace
                                    .setContentText(getResources().getString(R.string.notification_text_GPS)) //text notifikace
                                    .setTicker(getResources().getString(R.string.notification_ticker_GPS)) //text kratke zpravy
                                    .setSmallIcon(R.drawable.parkdroidicon_off) //ikonka notifikace
                                    .setPriority(NotificationCompat.PRIORITY_LOW)
                                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                    .build();
                            notificationManager.notify(NOTIFICATION_ID, notification);

                            if (screenDimWakelock.isHeld() == false) {
                                screenDimWakelock.acquire();
                            }

                        } else if (!Flag_GPS_speed) {
                            if (Build.VERSION.SDK_INT < 26) {
                                stopForeground(true);
                            }
                            if (screenDimWakelock.isHeld()) {
                                screenDimWakelock.release();
                            }
                        }
                    }
                    // Reset on every message 0, so the receiver and startSearch treat the next
                    // sighting of the module network as new.
                    socketConnectedState = false;
                    wifiConnectedState = false;
                    wifiConnectingState = false;
                    if (wifilock.isHeld()) {
                        wifilock.release();
                    }

                    mStartStopScanHandler.removeCallbacksAndMessages(null);

                    // A search resumes after 2000 ms only while Wi-Fi is on; otherwise the
                    // WIFI_STATE_ENABLED broadcast restarts it.
                    if(wifiON == true)
                    {
                        mStartStopScanHandler.postDelayed(startSearch, 2000);
                    }
                    break;
                // Only NetworkThread sends this, after the first bytes have arrived.
                case 1:
                    //connected
                    Log.i("WIFISERV Devicehandler 1  jsme pripojeni uspesne");
                    wifiConnectedState = true;
                    wifiConnectingState = false;
                    socketConnectedState = true;
                    // A fresh connection clears the user's earlier exit, so automatic launch works
                    // again for this session.
                    settings.edit().putBoolean("PARK_ACTIVITY_User_Exit", false).apply();
                    flagForceStartedApp = false;
                    flagLaunchingActivity = false;

                    notificationManager.cancelAll();

                    // Below API 26 the connected notification comes back in the foreground here,
                    // since startSearch and case 0 drop it.
                    if (Build.VERSION.SDK_INT < 26) {
                        startForeground(NOTIFICATION_ID, notification);
                    }
                    if(screenDimWakelock.isHeld() == false) {
                        screenDimWakelock.acquire();
                    }

                    // GPS tracking starts only with a live connection, which is what the speed
                    // rule needs to act.
                    if (Flag_GPS_speed)
                    {
                        if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            Log.i("WIFISERV BroadcastReceiver() SCAN_RESULTS_AVAILABLE, connected to wifi BUILD.VERSION > M a nemame povoleni k GPS");

                        } else
                        {
                            if (locationManager != null)
                            {
                                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsScanPeriod, 0, gpsSpeed);
                            }
                            Log.i("WIFISERV BroadcastReceiver(1) GPS request na update polohy");
                        }
                    }

                    // A new connection ends any speed-rule state, in memory and in preferences.
                    FLAG_GPS_disabled_wifi = false;
                    settings.edit().putBoolean("GPS_DISABLED_WIFI", false).apply();

                    break;
                case 2:
                    //data ze site, skladame z nich ramce
                    byte[] hodnota = (byte[]) msg.obj;

                    // Each byte advances the parser: two 255 bytes, a length byte, a type byte,
                    // length payload bytes, then one checksum byte. For example 255 255 2 76 a b c
                    // is a two-byte type 76 frame with checksum c.
                    for (int pozice = 0; pozice < hodnota.length; pozice++) {

                        Integer by_current = Tools.unsignedInt(hodnota[pozice]); //prevod byte na unsigned int


                        if (cekamHlavicku == true) {  //hledam dva byty 255 za sebou
                            // by_last is not updated on a header match, so it holds 255 until the
                            // frame completes.
                            if (by_current == 255 && by_last == 255) {
                                cekamHlavicku = false;
                                cekamPocetDat = true;
                            }

                            else
                            {
                                by_last = by_current;
                            }
                        } else if (cekamPocetDat == true) { //delka dat
                            LenMessage = by_current;
                            cekamPocetDat = false;
                            cekamTypDat = true;

                        } else if (cekamTypDat == true) {  //typ dat, podle modulu, od ktereho prisla
                            typDat = by_current;

                            // Any other type byte drops the frame and returns to header search.
                            if (typDat == 72 || typDat == 88 || typDat == 74 || typDat == 90 || typDat == 76 || typDat == 92 || typDat == 79) {

                                cekamTypDat = false;
                                cekamData = true;
                                indexDat = 0;
                                // A new array per frame, so an array already handed to the
                                // activity is not overwritten by later frames.
                                message = new Integer[LenMessage + 4]; //data + hlavicka, delka a typ pro vypocet checksumu
                            } else {
                                cekamTypDat = false;
                                cekamHlavicku = true;

                                Log.i("WIFISERV devicehandler 2 communication ERROR------------------------------------------");
                            }
                        } else if (cekamData == true && indexDat < LenMessage) {
                            message[indexDat] = by_current;
                            indexDat++;

                        } else if (indexDat == LenMessage) //posledni byte je checksum
                        {
                            // This byte is the checksum: the header bytes, length and type are
                            // written after the payload so one loop sums everything the sender
                            // covered.
                            cekamData = false;
                            cekamHlavicku = true;
                            by_last = 0;
                            message[LenMessage] = 255;
                            message[LenMessage + 1] = 255;
                            message[LenMessage + 2] = LenMessage;
                            message[LenMessage + 3] = typDat;


                            Integer checksum = 0;
                            Integer mezisoučet = 0;

                            // The carry out of the low 8 bits is added back after each step; for
                            // example a running sum of 200 plus a byte of 100 gives 300, which
                            // becomes (300 & 0xFF) + (300 >> 8) = 44 + 1 = 45.
                            for (Integer ndx = 0; ndx <= LenMessage + 3; ndx++) { //data, hlavicka, delka a typ

                                mezisoučet = checksum + message[ndx];
                                checksum = (mezisoučet & 0xFF) + (mezisoučet >> 8); //secteni s prenosem

                            }

                            // A frame is valid when the received byte plus the computed sum is
                            // 255; for example a sum of 45 needs a checksum byte of 210.
                            if (by_current + checksum == 255) {

                                // Types 76 and 92 update their flag from payload byte 1; type 74
                                // recomputes predekVidi from every payload entry; other valid
                                // types only pass through to the activity.
                                if (typDat == 76) {
                                    aktivniPredek = Tools.testBit(0, message[1]);
                                } else if (typDat == 92) {
                                    aktivniZadek = Tools.testBit(0, message[1]);
                                } else if (typDat == 74) {
                                    predekVidi = false;
                                    int vzdalenost_predku;
                                    Integer lidarovaMessage = 0;

                                    // indexDat is reused as the loop counter; it is set back to 0
                                    // when the next valid type byte arrives.
                                    for (indexDat = 0; indexDat < LenMessage; indexDat++)
                                    {
                                        lidarovaMessage = message[indexDat];

                                        vzdalenost_predku = Tools.decodeDist(lidarovaMessage);

                                        // A single entry below 388 after Tools.decodeDist is
                                        // enough to set predekVidi for this frame.
                                        if (vzdalenost_predku < 388) {
                                            predekVidi = true;
                                        }
                                    }
                                }
                                Log.e("WIFISERV devicehandler2 / zadek: " + aktivniZadek + "/ predek: " + aktivniPredek +
                                        "/ vidi?: " + predekVidi + "/ bound: " + bindtoactivity + "/ forcestart: " + flagForceStartedApp  +
                                        "/ appON: " + activityOn + "/ menuON: " + menuOn + "/ UserExit: " + flagUSER_EXIT+ "/ serviceOnBoot: " + autoBoot + "/");


                                //neco je aktivni a aktivita nebezi - spustime ji
                                if (((aktivniPredek == true && predekVidi == true) || aktivniZadek == true) && activityOn == false && menuOn == false && flagUSER_EXIT == false && autoBoot == true && flagForceStartedApp == false) {
                                    Intent i = new Intent();
                                     i.setClass(BackgroundWifiService.this, ParkSceneActivity.class);
                                    // NEW_TASK is required to start an activity from a service
                                    // context.
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                    flagForceStartedApp = true; //aktivita byla spustena sluzbou
                                    flagLaunchingActivity = true;
                                    Log.e("WIFISERV devicehandler 2 neco je aktivni, park activity nebezi - zapni app");

                                }

                                //nic neni aktivni - aktivitu spustenou sluzbou zase vypneme
                                if (aktivniPredek == false && aktivniZadek == false && flagLaunchingActivity == false) {
                                    if (activityOn == true && menuOn == false && flagForceStartedApp == true && autoBoot == true) {

                                        if (serviceCallbacks != null) {
                                            serviceCallbacks.exit();
                                        }
                                        flagForceStartedApp = false;
                                        Log.e("WIFISERV devicehandler 2 deaktivace vseho + forcestart - vypni park activity");
                                    }
                                    if (activityOn == false && menuOn == false && flagUSER_EXIT == false && autoBoot == true && flagForceStartedApp == true) {
                                        flagForceStartedApp = false;
                                    }
                                }
                                // Frames are decoded and may launch or close the activity even
                                // with nothing bound; they are only forwarded when the activity
                                // reports itself bound.
                                if (bindtoactivity == true)
                                {
                                    TakeDataFromModule(typDat, LenMessage, message); //posleme data do aktivity
                                    Log.i("WIFISERV devicehandler 2 odeslal message do mainactivity.Takedatafrommodule()");


                                }

                            }
                            else {
                                // A bad checksum only logs; the parser has already returned to
                                // header search, so the frame is dropped.
                                Log.i("WIFISERV devicehandler 2 checksum ERROR--------------------- checksum prisel: " + by_current + ", spocitany: " + checksum);
                            }
                        }
                    }
                    break;
            }

        }

    };

    //hledani wifi site modulu
    Runnable startSearch = new Runnable() {
        WifiInfo conInfo;
        // Below API 26 it requests a scan and leaves the rest to the SCAN_RESULTS_AVAILABLE
        // broadcast; from 26 on it only checks whether the phone is already on the module network,
        // and reschedules itself every scanperiod until it is, as long as an SSID is set.
        @Override
        public void run() {

            Log.i("WIFISERV Runnable startSearch - ubehl cas pro zahajeni noveho wifi Scanu");
            // Marks the next scan-results broadcast as one this service asked for, so the receiver
            // acts on it.
            serviceInitiatedScan = true; //scan spustila tato sluzba
            // Below API 26 the foreground notification is dropped while searching and comes back
            // in handler case 1.
            if (Build.VERSION.SDK_INT < 26) {
                stopForeground(true);
            }
            // Leaves this run as the only search; the paths below post the next one when needed.
            mStartStopScanHandler.removeCallbacksAndMessages(null);

            // Reloaded on each run so an SSID changed in settings applies without restarting the
            // service.
            SSID_module = settings.getString("SSID_module", "");
            if (Build.VERSION.SDK_INT < 26) {
                if (wifiON == true) {
                    if (wifimanager.startScan()) {
                        Log.i("WIFISERV startSearch vyhledavani siti zapnuto uspesne");
                    } else {//scan nejde spustit, restartujeme wifi

                        Log.e("WIFISERV startSearch vyhledavani nelze zapnout, zkusim reset Wifi adapteru");
                        // When startScan returns false, Wi-Fi is cycled: off now and on after 3000
                        // ms on a Timer thread; the enabled broadcast then posts a new search
                        // after 500 ms.
                        wifimanager.setWifiEnabled(false);

                        Timer wifiRestartTimer = new Timer();
                        wifiRestartTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Log.e("WIFISERV startSearch 3 Seconds after, restart the wifi");
                                wifimanager.setWifiEnabled(true);
                                // One task only, so its thread ends here.
                                wifiRestartTimer.cancel();

                            }
                        }, 3000);
                    }

                } else
                {
                    Log.i("WIFISERV startSearch neni zapnute wifi. koncime scany");

                }
            }
            else //android 8+
            {
                Log.i("WIFISERV startSearch Android 8+, search blocked by system, ale zkusime mrknout k jake wifi jsme pripojeni...");

                // An empty SSID ends the Android 8+ loop, since nothing is rescheduled until
                // another event posts startSearch.
                if (!SSID_module.equals("") && !SSID_module.isEmpty())
                {
                    conInfo = wifimanager.getConnectionInfo();

                    if(conInfo != null && !conInfo.getSSID().equals("")) {
                        android.net.NetworkInfo.DetailedState detail = WifiInfo.getDetailedStateOf(conInfo.getSupplicantState());

                        // Accepts the link once the supplicant reports CONNECTED or while the
                        // address is still being obtained.
                        if (detail == NetworkInfo.DetailedState.CONNECTED || detail == NetworkInfo.DetailedState.OBTAINING_IPADDR)
                        {
                    Log.i("WIFISERV startSearch Jsme pripojeni k nejake siti. kontroluji jestli to je ta spravna");

                            String ssid = conInfo.getSSID();

                            //pokud je to sit modulu, spustime network
                            if (ssid.equals("\"" + SSID_module + "\"") || ssid.equals(SSID_module))
                            {
                                Log.i("WIFISERV BroadcastReceiver() SCAN_RESULTS_AVAILABLE jiz jsme pripojeni k smart unit, spoustim network Thread");

                                // Same start sequence as the receiver's branches; returning skips
                                // the reschedule, because the thread's message 0 restarts the
                                // search later.
                                wifilock.acquire();

                                wifiConnectingState = false;
                                wifiConnectedState = true;

                                mNetworkThread = new NetworkThread();
                                mNetworkThread.run = true;
                                mNetworkThread.start();

                                return;

                            }
                        }
                    }

                    // Not yet on the module network, so the check repeats after scanperiod, for
                    // example every 2000 ms with the default index.
                    mStartStopScanHandler.postDelayed(startSearch, scanperiod);
                }
            }
        }

    };


    //Runnable pro GPS - po vyprseni casovace znovu zapne wifi
    Runnable gpsTimeout = new Runnable() {
        // Only acts while the speed rule is in force: turns Wi-Fi back on, removes the Wi-Fi-off
        // notification, stops GPS and clears the stored flag; the enabled broadcast that follows
        // restarts the search, and GPS starts again with the next connection.
        @Override
        public void run()
        {
           Log.i("WIFISERV Runnable gpsTimeout ubehl cas GPS bez odezvy a nebo enable WIFIny zpomalenim");

           if(FLAG_GPS_disabled_wifi)
           {
               wifimanager.setWifiEnabled(true);
               notificationManager.cancelAll();
               if (locationManager!= null)
               {
                   locationManager.removeUpdates(gpsSpeed);
               }
               FLAG_GPS_disabled_wifi = false;
               settings.edit().putBoolean("GPS_DISABLED_WIFI", false).apply();
           }
        }
    };


    //sledovani stavu wifi, vysledku scanu a pripojeni
    private class WifiBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Runs on the main thread, as registered in onCreate without a handler, so it never
            // runs at the same time as deviceHandler or the runnables.
            String action = intent.getAction();

            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
            {
               Log.i("WIFISERV BroadcastReceiver() Wifi state changed action");
                // Any Wi-Fi state change cancels the pending scan claim, so results from a scan
                // started before the change are ignored.
                serviceInitiatedScan = false;

                int extraWifiState = intent.getIntExtra(
                        WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

                switch(extraWifiState)
                {
                    // Turning Wi-Fi on restarts the search after 500 ms unless a connection is
                    // already up or under way.
                    case WifiManager.WIFI_STATE_ENABLED:
                        wifiON = true;
                        Log.i("WIFISERV BroadcastReceiver() nekdo zapl wifi, startSearch");
                        if(!wifiConnectedState && !wifiConnectingState) {
                            mStartStopScanHandler.removeCallbacksAndMessages(null);
                            mStartStopScanHandler.postDelayed(startSearch, 500);
                        }
                        break;

                    // Every state other than ENABLED, including ENABLING, DISABLING and UNKNOWN,
                    // counts as off and posts message 0.
                    default:
                        //wifi neni zapnuta - odpojime se
                        wifiON = false;
                        Log.i("WIFISERV BroadcastReceiver() nekdo vypl wifi, odpojuji se");
                        deviceHandler.obtainMessage(0).sendToTarget();
                        break;

                }
            }

            else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
            {

                // Acts only on results from a scan this service started while idle; the claim is
                // cleared at once, so a duplicate broadcast is ignored.
                if(!wifiConnectedState && !wifiConnectingState && serviceInitiatedScan)
                {
                    serviceInitiatedScan = false;
                    Log.i("WIFISERV BroadcastReceiver() SCAN_RESULTS_AVAILABLE scan available AND !connectedstate");


                    WifiInfo conInfo = wifimanager.getConnectionInfo();

                    //pokud ssid modulu neni prazdne
                    if (!SSID_module.equals("") && !SSID_module.isEmpty())
                    {
                        //nejsme uz pripojeni k siti modulu?
                        if(conInfo != null && !conInfo.getSSID().equals("")) {

                        android.net.NetworkInfo.DetailedState detail = WifiInfo.getDetailedStateOf(conInfo.getSupplicantState());

                        // If the phone already sits on the module network, the scan results are
                        // not needed and the reader starts directly.
                        if (detail == NetworkInfo.DetailedState.CONNECTED || detail == NetworkInfo.DetailedState.OBTAINING_IPADDR)
                        {
                            Log.i("WIFISERV BroadcastReceiver() SCAN_RESULTS_AVAILABLE Jsme pripojeni k nejake siti. kontroluji jestli to je ta spravna");


                            String ssid = conInfo.getSSID();

                            //pokud je to sit modulu, vypneme vyhledavani a spustime network
                            if (ssid.equals("\"" + SSID_module + "\"") || ssid.equals(SSID_module)) {

                                mStartStopScanHandler.removeCallbacksAndMessages(null);

                                Log.i("WIFISERV BroadcastReceiver() SCAN_RESULTS_AVAILABLE jiz jsme pripojeni k smart unit, spoustim network Thread");

                                wifilock.acquire();

                                wifiConnectingState = false;
                                wifiConnectedState = true;

                                mNetworkThread = new NetworkThread();
                                mNetworkThread.run = true;
                                mNetworkThread.start();

                                return;

                            }
                        }
                        }

                        //nejsme pripojeni, projdeme vysledky scanu
                        boolean dobrasiet = false;

                        // From API 23 reading scan results needs location permission; without it
                        // nothing is matched and, since no connect starts, a new scan is scheduled
                        // below.
                        if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            Log.i("WIFISERV BroadcastReceiver() SCAN_RESULTS_AVAILABLE, BUILD.VERSION > M a nemame povoleni k lokaci");

                        } else {

                            List<ScanResult> mScanResults = wifimanager.getScanResults();

                            Log.i("WIFISERV BroadcastReceiver() SCAN_RESULTS_AVAILABLE nalezeno wifi siti: " + mScanResults.size());

                            for (int i = 0; i < mScanResults.size(); i++) {

                                Log.i("WIFISERV BroadcastReceiver() SCAN_RESULTS_AVAILABLE nalezena wifi sit cislo: " + i + " nazev: " + mScanResults.get(i).SSID);

                                // ScanResult SSIDs carry no quotes, so only the bare form is
                                // compared here.
                                if (mScanResults.get(i).SSID.equals(SSID_module)) {
                                    dobrasiet = true;
                                }

                            }
                            if (dobrasiet) { //sit modulu je v dosahu
                                mStartStopScanHandler.removeCallbacksAndMessages(null);
                                boolean connected = false;
                                Log.i("WIFISERV BroadcastReceiver() SCAN_RESULTS_AVAILABLE Smart unit network is available - check if is configured in system");

                                // Only networks already saved on the phone are used; enableNetwork
                                // with true disables the other saved networks so the phone joins
                                // this one, and reconnect starts the attempt.
                                List<WifiConfiguration> configurationSSIDList = wifimanager.getConfiguredNetworks();

                                // this list contains stored / proviously connected wifi networks
                                for (WifiConfiguration Ssid : configurationSSIDList) {

                                    if (Ssid.SSID.equals("\"" + SSID_module + "\"") || Ssid.SSID.equals(SSID_module)) {
                                        int id = Ssid.networkId;
                                        boolean foundSsid = wifimanager.enableNetwork(id, true);
                                        wifimanager.reconnect();

                                        // With several matching saved entries, connected reflects
                                        // the last one tried.
                                        connected = foundSsid;
                                    }
                                }
                                if (connected == false) {
                                    Log.i("WIFISERV BroadcastReceiver() SCAN_RESULTS_AVAILABLE wifi neni nakonfigurovana v systemu, nebo se k ni neda pripojit");
                                } else {
                                    Log.i("WIFISERV BroadcastReceiver() SCAN_RESULTS_AVAILABLE wifi je nakonfigurovana v systemu a pripojujeme se k ni");

                                    // While connecting no new scan is scheduled; the
                                    // NETWORK_STATE_CHANGED broadcast takes over from here.
                                    wifiConnectingState = true;

                                }

                            } else {
                                Log.i("WIFISERV BroadcastReceiver() SCAN_RESULTS_AVAILABLE vysledek hledani neprinesl hledanou sit, zkusime to za chvili znova");

                            }

                        }
                    }
                    else
                    {
                        Log.i("WIFISERV BroadcastReceiver() SCAN_RESULTS_AVAILABLE spatne ssid, nepripojujeme se");
                    }

                    // Every outcome except a started connect leads to another search after
                    // scanperiod.
                    if(!wifiConnectingState) //nepripojujeme se - naplanujeme dalsi scan
                    {
                        mStartStopScanHandler.postDelayed(startSearch, scanperiod);
                    }
                }
            }
            else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
            {
                Log.i("WIFISERV BroadcastReceiver() NETWORK_STATE_CHANGED_ACTION");

                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // A network change also voids any pending scan claim.
                serviceInitiatedScan = false;

                // CONNECTED is handled only once per connection, guarded by wifiConnectedState.
                if (android.net.NetworkInfo.State.CONNECTED.equals(networkInfo.getState()) && !wifiConnectedState) {

                    Log.i("WIFISERV BroadcastReceiver() NETWORK_STATE_CHANGED_ACTION status network connected");

                        WifiInfo conInfo = wifimanager.getConnectionInfo();

                        if(conInfo != null && !conInfo.getSSID().equals("")) {
                            String ssid = conInfo.getSSID();
                            Log.i("WIFISERV Broadcastreceiver() NETWORK_STATE_CHANGED_ACTION Connection established.\nSSID = "
                                    + ssid + "; IP Address = "
                                    + wifimanager.getConnectionInfo().getIpAddress());

                            //pokud je to sit modulu, vypneme vyhledavani a spustime network
                            if (ssid.equals("\"" + SSID_module + "\"") || ssid.equals(SSID_module)) {
                                Log.i("WIFISERV BroadcastReceiver() NETWORK_STATE_CHANGED_ACTION network state chadnged action - jsme pripojeni ke smart Unit - connectedstate------------------------");
                                // Removing pending searches keeps a queued startSearch from also
                                // starting a thread for the same connection.
                                wifilock.acquire();
                                wifiConnectingState = false;
                                wifiConnectedState = true;
                                mStartStopScanHandler.removeCallbacksAndMessages(null);
                                mNetworkThread = new NetworkThread();
                                mNetworkThread.run = true;
                                mNetworkThread.start();
                            }
                            else
                            {

                                // Connected, but to some other network, which the check below
                                // turns into a reset.
                                wifiConnectedState = false;

                            }
                    }
                    else
                    {

                        wifiConnectedState = false;
                    }

                    // For any network other than the module's, message 0 resets state and, with
                    // Wi-Fi on, schedules a search in 2000 ms.
                    if(!wifiConnectedState)
                    {
                        deviceHandler.obtainMessage(0).sendToTarget();

                    }

                }
                else if (android.net.NetworkInfo.State.DISCONNECTED.equals(networkInfo.getState()))
                {
                    Log.i("WIFISERV BroadcastReceiver() DISCONNECTED status network disconnected - zacneme znova scanovat sit a stavy jsou oba false");

                    // Every DISCONNECTED broadcast resets through message 0, whether or not the
                    // module link was up.
                    deviceHandler.obtainMessage(0).sendToTarget();


                    // wifiConnectedState is still true here because message 0 is only queued and
                    // not yet handled, so reconnect runs exactly when the module link was up.
                    if(wifiConnectedState) {
                       wifimanager.reconnect();
                    }

                }

            }

        }
    }
    /**
     * Local binder: the bound activity calls getService to reach this instance directly, which
     * works only within the same process.
     */
    class MyBinder extends Binder
    {
        BackgroundWifiService getService()
        {
            return BackgroundWifiService.this;
        }

    }
}

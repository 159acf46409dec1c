package com.pridalia.parkdroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.pridalia.parkdroid.util.Log;

/**
 * Starts BackgroundWifiService after boot when Service_On_Boot is true, which is also the value
 * when the setting was never saved.
 */
public class OnBootServiceLauncher extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        intent.getAction();
        // pokud je nastaveni spusteni sluzby po startu systemu aktivni
        if(sharedPref.getBoolean("Service_On_Boot", true)) {
            Log.i("SERV ONBOOTLAUNCHER - spustit aktivitu po startu systemu");

            // From API 26 a service started from the background must enter the foreground, which
            // BackgroundWifiService does in onCreate.
            Intent serviceIntent = new Intent(context, BackgroundWifiService.class);
            if (Build.VERSION.SDK_INT < 26) {
                context.startService(serviceIntent);
            } else {
                context.startForegroundService(serviceIntent);
            }
        } else Log.i("SERV ONBOOTLAUNCHER - onBoot spousteni deaktivovano");
    }
}

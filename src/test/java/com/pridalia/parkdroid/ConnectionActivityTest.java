/*
 * Robolectric tests for the connection screen: its status texts after the first refresh, and
 * registering the joined network as the module through the system Wi-Fi picker and a confirm
 * dialog. They also cover the cancel and no-network paths and the back button.
 */
package com.pridalia.parkdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 7: the connection screen shows the link and registers the joined network as the module. */
public class ConnectionActivityTest extends ParkDroidCase {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks register, checks that the system Wi-Fi picker was started for a result, returns
     * pickerResult with no data intent, and gives back the latest alert dialog, or null if none
     * has been shown.
     */
    private AlertDialog pickAndConfirm(ConnectionActivity activity, int pickerResult) {
        activity.findViewById(R.id.button_register_module).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, pickerResult, null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void showsTheStateAndRegistersTheJoinedNetwork() {
        // An empty SSID_module counts as not registered.
        prefs.edit().putString("SSID_module", "").apply();
        ConnectionActivity activity = open(ConnectionActivity.class);
        // 800 ms lets the screen's first refresh run; the joined network is Phone.UNIT_SSID.
        idle(800);
        assertEquals(activity.getString(R.string.on), text(activity, R.id.wifi_state_value));
        assertEquals(Phone.UNIT_SSID, text(activity, R.id.actual_network_value));
        assertEquals(activity.getString(R.string.not_registered), text(activity, R.id.reg_module_value));
        assertEquals(activity.getString(R.string.disconnected), text(activity, R.id.conn_state_value));
        assertEquals(activity.getString(R.string.toast_refresh), ShadowToast.getTextOfLatestToast());

        AlertDialog confirm = pickAndConfirm(activity, Activity.RESULT_OK);
        assertEquals(activity.getString(R.string.register) + " " + Phone.UNIT_SSID + " "
                + activity.getString(R.string.as_new_module) + "?", shadowOf(confirm).getMessage().toString());
        // Confirming writes the network both to the preference and to the service's static
        // SSID_module.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Phone.UNIT_SSID, prefs.getString("SSID_module", ""));
        assertEquals(Phone.UNIT_SSID, BackgroundWifiService.SSID_module);

        // After refresh the registered field shows the new module.
        activity.findViewById(R.id.im_button_refresh).performClick();
        assertEquals(Phone.UNIT_SSID, text(activity, R.id.reg_module_value));
    }

    @Test
    public void cancelledRegistrationKeepsTheOldModuleAndSaysSo() {
        prefs.edit().putString("SSID_module", "OldUnit").apply();
        ConnectionActivity activity = open(ConnectionActivity.class);

        // Even after a cancelled picker the confirm dialog appears; its negative button keeps
        // OldUnit and shows the cancelled toast.
        AlertDialog confirm = pickAndConfirm(activity, Activity.RESULT_CANCELED);
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals("OldUnit", prefs.getString("SSID_module", ""));
        assertEquals(activity.getString(R.string.registration_cancelled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registeringWithNoNetworkJoinedFailsAndKeepsTheOldModule() {
        prefs.edit().putString("SSID_module", "OldUnit-0").apply();
        ((WifiManager) Phone.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        ConnectionActivity activity = open(ConnectionActivity.class);
        for (int pickerResult : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            assertNull(pickAndConfirm(activity, pickerResult));
            assertEquals(activity.getString(R.string.registration_failed), ShadowToast.getTextOfLatestToast());
        }
        assertEquals("OldUnit-0", prefs.getString("SSID_module", ""));
    }

    @Test
    public void backClosesTheScreen() {
        ConnectionActivity activity = open(ConnectionActivity.class);
        activity.findViewById(R.id.im_button_back).performClick();
        assertEquals(true, activity.isFinishing());
        // Back also starts BackgroundWifiService.
        Intent started = shadowOf(Phone.app()).getNextStartedService();
        assertEquals(BackgroundWifiService.class.getName(), started.getComponent().getClassName());
    }
}

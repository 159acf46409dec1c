/*
 * Shows an about screen: the app's version name, a zoomable WebView with a bundled HTML help page
 * chosen by the device language, and a back button that closes the activity. It also keeps the
 * shared preference "MENU_ACTIVITY_ON" true while the screen is started or resumed and false after
 * onStop. All of this goes through the static settings field, which onCreate assigns before any
 * other lifecycle callback writes to it.
 */
package com.pridalia.parkdroid;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pridalia.parkdroid.util.Log;

import java.util.Locale;

public class Info extends Activity {
    /**
     * Static, so every Info instance shares one reference; it is assigned in onCreate and the
     * later lifecycle methods depend on that having run.
     */
    static SharedPreferences settings;

    WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);
        Log.e("Info Activity onCreate");
        // inicializace z ulozenych nastaveni
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        // verze aplikace
        String version;
        // Any failure in the package lookup leaves the label showing "?" instead of stopping the
        // activity.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
            version = "?";
        }
        // nastavit textview s verzi
        TextView versionInfo = (TextView) findViewById(R.id.version);
        versionInfo.setText(version);

        // napojeni tlacitek
        ImageButton quitButton = (ImageButton) findViewById(R.id.imageButton6);
        quitButton.setOnClickListener(clickHandler);

        web = (WebView) findViewById(R.id.InfoWebView);
        web.getSettings().setSupportZoom(true);
        web.getSettings().setBuiltInZoomControls(true);

        // zobrazeni textu nastaveni, pripadne dane jazyky
        String currentLocale = Locale.getDefault().getLanguage();
        Log.i("aktualni jazyk: " + currentLocale);

        // Matches the bare lowercase ISO language code exactly, so "cs" loads infotext-cs.html,
        // while any other language, for example "fr", falls through to infotext.html.
        switch (currentLocale){
            case "cs":
                web.loadUrl("file:///android_asset/infotext-cs.html"); break;
            case "de":
                web.loadUrl("file:///android_asset/infotext-de.html"); break;
            case "it":
                web.loadUrl("file:///android_asset/infotext-it.html"); break;
            default: web.loadUrl("file:///android_asset/infotext.html"); break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("Info Activity onStart");
        // Written in onStart, onRestart and onResume alike, so the flag is true whenever the
        // screen is visible; the repeated writes store the same value.
        settings.edit().putBoolean("MENU_ACTIVITY_ON", true).apply();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e("Info Activity onReStart");
        settings.edit().putBoolean("MENU_ACTIVITY_ON", true).apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("Info Activity onResume");
        settings.edit().putBoolean("MENU_ACTIVITY_ON", true).apply();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("Info Activity onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("Info Activity onStop");
        // Cleared on stop, so the flag is false once the screen is no longer visible.
        settings.edit().putBoolean("MENU_ACTIVITY_ON", false).apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("Info Activity onDestroy");
    }
    // ################## END OF INITIAL APP FUNCTIONS ########################

    // ###################### COMMON FUNCTIONS ################################
    // navigation buttons
    View.OnClickListener clickHandler = new View.OnClickListener() {
        public void onClick(View view) {

            switch (view.getId()) {

                // The back button is the only view handled; clicks on any other id are ignored.
                case R.id.imageButton6:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

}

/*
 * Opens the info screen under a chosen default locale, checks its version text and returns the
 * page its WebView last loaded; the locale saved at construction is put back after each test.
 */
package com.pridalia.parkdroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;

import java.util.Locale;

/** Job 10: the info screen shows the version and the help page in the device language. */
public class InfoTest extends ParkDroidCase {

    /**
     * Read before page() changes the default, so the After step can restore it.
     */
    private final Locale before = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(before);
    }

    private String page(Locale locale) {
        Locale.setDefault(locale);
        Info info = open(Info.class);
        assertEquals("1.0", ((TextView) info.findViewById(R.id.version)).getText().toString());
        return shadowOf((WebView) info.findViewById(R.id.InfoWebView)).getLastLoadedUrl();
    }

    @Test
    public void helpPageFollowsTheDeviceLanguage() {
        assertEquals("file:///android_asset/infotext-de.html", page(Locale.GERMANY));
        // French has no page of its own and falls back to the default one.
        assertEquals("file:///android_asset/infotext.html", page(Locale.FRANCE));
    }
}

/*
 * Launches MainActivity with the launcher intent and checks its start-up results in one pass: the
 * index page loaded with a timestamp query, the app id saved in default preferences, the version
 * string, the shown action bar, the battery optimisation request, and the three Cordova plugins
 * under their service names.
 */
package tma.cirpack.uniquity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.ralrimex.plugin.AppNotification;
import com.ralrimex.plugin.AppSetting;

import org.apache.cordova.PluginManager;
import org.bsc.cordova.CDVBroadcaster;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class MainActivityTest {

    @Test
    public void launchLoadsThePageAndCreatesThePlugins() throws Exception {
        Page page = new Page(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        String url = shadowOf((android.webkit.WebView) page.webView().getView()).getLastLoadedUrl();
        // The timestamp changes on each launch, so the pattern accepts any run of digits.
        assertTrue(url, url.matches("file:///android_asset/www/index\\.html\\?timestamp=\\d+"));
        assertEquals("uq-parse-app", PreferenceManager.getDefaultSharedPreferences(page.activity).getString(MainActivity.APPID, null));
        assertEquals("UQ 1.0.110", MainActivity.APP_VERSION);
        assertTrue(page.activity.getActionBar().isShowing());
        // The first activity started asks for this package to be exempt from battery
        // optimisations, naming it with a package: URI.
        Intent battery = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:ro.gts.uniquity", battery.getDataString());
        // Cordova's getPlugin builds a plugin on its first request, so these checks also show each
        // one can be created.
        PluginManager plugins = page.webView().getPluginManager();
        assertTrue(plugins.getPlugin("AppNotification") instanceof AppNotification);
        assertTrue(plugins.getPlugin("AppSetting") instanceof AppSetting);
        assertTrue(plugins.getPlugin("broadcaster") instanceof CDVBroadcaster);
    }
}

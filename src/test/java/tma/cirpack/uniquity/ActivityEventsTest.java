/*
 * Launches MainActivity through Page before each test and closes it after, then raises
 * Android-side events at it: local and system broadcasts, web view client callbacks, pause and
 * resume, the options menu, and a push fired through the broadcaster plugin. Each test checks a
 * visible effect: window flags, cookies in CookieManager and the uq_setting preferences, the
 * foreground flag in UQApplication, AudioManager mode and speaker, and the dialogs shown.
 * Page.settle after each broadcast lets the main looper deliver it before the assertion.
 */
package tma.cirpack.uniquity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** MainActivity's own events, as Android and Cordova raise them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class ActivityEventsTest {

    private Page page;

    @Before
    public void launch() {
        page = new Page(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void close() {
        page.close();
    }

    @Test
    public void keepScreenOnBroadcastSetsAndClearsTheFlags() throws Exception {
        // The three flags are compared through a mask, so other window flags the activity sets
        // don't affect the check.
        int screenOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(page.activity);
        // The keep-screen-on receiver is reached through LocalBroadcastManager; Page.newProcess
        // clears that manager's singleton, so no receiver left over from an earlier test can
        // answer.
        broadcasts.sendBroadcast(new Intent("keep_screen_on_action").putExtra("keep_screen_on_extra", true));
        Page.settle();
        assertEquals(screenOn, page.activity.getWindow().getAttributes().flags & screenOn);
        broadcasts.sendBroadcast(new Intent("keep_screen_on_action").putExtra("keep_screen_on_extra", false));
        Page.settle();
        assertEquals(0, page.activity.getWindow().getAttributes().flags & screenOn);
    }

    @Test
    public void cookiesArePutBackForHttpPagesAndSavedOnPause() throws Exception {
        WebView webView = (WebView) page.webView().getView();
        CookieManager cookies = CookieManager.getInstance();
        SharedPreferences settings = page.activity.getSharedPreferences("uq_setting", Context.MODE_PRIVATE);
        // The saved string has the form of a Cookie header, and onPageStarted is expected to put
        // it back for http pages.
        settings.edit().putString("mycookie", "a=1; b=2").commit();

        // A file: asset URL must leave CookieManager empty; only http pages get the saved cookies
        // back.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "file:///android_asset/www/index.html", null);
        assertFalse(cookies.hasCookies());

        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://app.test/", null);
        assertEquals("a=1; b=2", cookies.getCookie("http://app.test/"));

        // loadUrl makes app.test the current page, c=3 is then set for it and d=4 for another
        // host; d=4 must survive onPageStarted, so restoring cookies leaves other hosts alone.
        webView.loadUrl("http://app.test/");
        cookies.setCookie("http://app.test/", "c=3");
        cookies.setCookie("http://other.test/", "d=4");
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://app.test/next", null);
        assertEquals("d=4", cookies.getCookie("http://other.test/"));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://app.test/");
        // Pausing is expected to save the app host's cookies as "a=1; b=2; c=3", the two restored
        // ones followed by the one set later, and to clear the foreground flag that resume sets
        // again.
        page.controller.pause();
        assertEquals("a=1; b=2; c=3", settings.getString("mycookie", null));
        assertFalse(UQApplication.isAppInForeground());
        page.controller.resume();
        assertTrue(UQApplication.isAppInForeground());
    }

    @Test
    public void bluetoothAndHeadsetSetTheAudio() throws Exception {
        AudioManager audio = (AudioManager) page.activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audio.setSpeakerphoneOn(true);
        // Sent as an ordinary broadcast, so this receiver is registered with the Context; starting
        // from a communication call with speaker on, the connection is expected to give normal
        // mode with speaker off.
        page.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        Page.settle();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());

        // Unplugged outside a call: the speaker stays as it is; in a call, it goes off.
        audio.setSpeakerphoneOn(true);
        // State 0 is the platform's value for an unplugged headset; the mode here is still
        // MODE_NORMAL from the Bluetooth step.
        page.activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        Page.settle();
        assertTrue(audio.isSpeakerphoneOn());
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        page.activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        Page.settle();
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void optionsMenuSettingsOpensTheSettingsDialog() throws Exception {
        // RoboMenu records the items added to it, so the activity's menu can be read back with no
        // action bar drawing it; item id 1 is Settings.
        Menu menu = new RoboMenu(page.activity);
        assertTrue(page.activity.onCreateOptionsMenu(menu));
        assertEquals("Settings", menu.findItem(1).getTitle().toString());
        // Feature id 0 is Window.FEATURE_OPTIONS_PANEL, the path a menu tap takes to
        // onMenuItemSelected.
        page.activity.onMenuItemSelected(0, menu.findItem(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The settings dialog is recognised by the native-integration checkbox in its layout.
        assertTrue(dialog.findViewById(R.id.setting_enable_native_integration) != null);
    }

    @Test
    public void pushDialogShowsWhileResumedOnly() throws Exception {
        // The push arrives as a native event named with the push receive action and carrying its
        // text in data; the dialog is expected to be titled UQ and show that text.
        JSONObject push = new JSONObject().put("data", "Hello from push");
        page.exec("broadcaster", "fireNativeEvent", "tma.cirpack.uniquity.push.intent.RECEIVE", push);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("UQ", shadowOf(dialog).getTitle().toString());
        assertEquals("Hello from push", shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        // After pause the same push must show no dialog, so the latest dialog is still the
        // dismissed one.
        page.controller.pause();
        page.exec("broadcaster", "fireNativeEvent", "tma.cirpack.uniquity.push.intent.RECEIVE", push);
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
        // Resumed again so the close in @After can pause, stop and destroy from the resumed state.
        page.controller.resume();
    }
}

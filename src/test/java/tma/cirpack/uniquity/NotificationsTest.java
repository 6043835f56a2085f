/*
 * Calls the AppNotification and AppSetting plugins the way Cordova's bridge does, through call,
 * and calls UQNotification.showNotification as the push receiver would. Before each test Page
 * launches the activity, and the uq channel made by UQApplication already exists; the
 * NotificationManager is read through its Robolectric shadow to find notifications by id with
 * their channel, sound and tap intent. Ringer mode, system vibrate settings, the build
 * manufacturer and the Bluetooth adapter are set on the shadows to steer what AppSetting answers.
 */
package tma.cirpack.uniquity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The plugins as the page calls them, and UQNotification as the push receiver calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class NotificationsTest {

    private Page page;
    private NotificationManager notifications;

    @Before
    public void launch() {
        page = new Page(new Intent(Intent.ACTION_MAIN));
        notifications = (NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void close() {
        page.close();
    }

    /** Runs a plugin action as Cordova does; gives what it answered, or null for an unknown action. */
    private String call(String service, String action, String args) throws Exception {
        CordovaPlugin plugin = page.webView().getPluginManager().getPlugin(service);
        List<String> answers = new ArrayList<>();
        // Records each result instead of sending it to a page; quotes are stripped so a JSON
        // string answer compares as plain text, "\"vibrate\"" becoming vibrate.
        CallbackContext callback = new CallbackContext("cb", page.webView()) {
            @Override
            public void sendPluginResult(PluginResult result) {
                answers.add(result.getMessage().replace("\"", ""));
            }
        };
        // execute gives false for an action the plugin doesn't handle; then null is returned
        // without reading answers, which may be empty.
        return plugin.execute(action, new JSONArray(args), callback) ? answers.get(0) : null;
    }

    @Test
    public void appNotificationShowsTheSilentPushNotification() throws Exception {
        // The uq channel made in UQApplication.onCreate has high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("uq").getImportance());
        // The plugin answers 1, the id the notification is then found under.
        assertEquals("1", call("AppNotification", "showNotification", "[\"Title\", \"Message\"]"));
        Notification n = shadowOf(notifications).getNotification(1);
        assertEquals("uq", n.getChannelId());
        assertEquals("android.resource://ro.gts.uniquity/2131165186", n.sound.toString());
        assertNotNull(n.contentView);
        // Thirty seconds of looper time run a delayed cancel, after which id 1 is gone.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertNull(shadowOf(notifications).getNotification(1));

        assertNull(call("AppNotification", "hide", "[]"));
        try {
            // With only a title the plugin's read of the message throws JSONException, which
            // reaches the caller rather than an error callback.
            call("AppNotification", "showNotification", "[\"Title\"]");
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void appSettingReportsSoundVibrateAndHeadset() throws Exception {
        AudioManager audio = (AudioManager) page.activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertEquals("vibrate", call("AppSetting", "soundstate", "[]"));
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertEquals("silent", call("AppSetting", "soundstate", "[]"));

        // With no vibrate settings stored the answer is -1; with vibrate_when_ringing 1 and
        // vibrate_in_silent 0 it is 1, and after the manufacturer changes it is 0 for the same
        // settings.
        assertEquals("-1", call("AppSetting", "getVibrateSetting", "[]"));
        Settings.System.putInt(page.activity.getContentResolver(), "vibrate_when_ringing", 1);
        Settings.System.putInt(page.activity.getContentResolver(), "vibrate_in_silent", 0);
        assertEquals("1", call("AppSetting", "getVibrateSetting", "[]"));
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        assertEquals("0", call("AppSetting", "getVibrateSetting", "[]"));

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A connected headset profile gives 0 while the adapter is off and 1 once it is enabled.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setEnabled(false);
        assertEquals("0", call("AppSetting", "isPaired", "[]"));
        shadowOf(adapter).setEnabled(true);
        assertEquals("1", call("AppSetting", "isPaired", "[]"));
    }

    @Test
    public void uqNotificationIdsSoundsAndMissedCalls() {
        // Empty sound and type strings post to default_channel_id and leave id 1 free; tapping
        // sends Push_Event with the info as the _info extra.
        UQNotification.showNotification(page.activity, "text", "title", "info", 0, "", "");
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals("default_channel_id", posted.get(0).getChannelId());
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals("Push_Event", tap.getAction());
        assertEquals("info", tap.getStringExtra("_info"));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("default_channel_id").getImportance());
        assertNull(shadowOf(notifications).getNotification(1));

        // The incoming_call type posts at id 1 with the same sound URI as the plugin's
        // notification and takes a wake lock that stays held.
        UQNotification.showNotification(page.activity, "call", "title", "info", 0, "incoming_call", "incoming_call");
        assertEquals("android.resource://ro.gts.uniquity/2131165186", shadowOf(notifications).getNotification(1).sound.toString());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // A missed_call type clears the call notification at id 1 once the looper runs, leaving
        // two posted.
        UQNotification.showNotification(page.activity, "missed", "title", "info", 0, "", "missed_call");
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(notifications).getNotification(1));
        assertEquals(2, shadowOf(notifications).size());
    }
}

/*
 * Checks the deviceready path of MainActivity against a Parse server expected at localhost:1337
 * with the app id and master key used below. Each test launches the activity, listens for three
 * events through the broadcaster and sends deviceready as mobile.event userdata, then drives the
 * main looper with Page.until, Page.settle and idleMainLooper. It then inspects the current
 * ParseInstallation and the server's copy, the parse_device_token preference, the events the page
 * received and the MainActivity log. The last test points Parse's REST client at a port with no
 * server to reach the failure path.
 */
package tma.cirpack.uniquity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.parse.ParseInstallation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** deviceready registers the device with the Parse server on this machine, then waits for a token. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
public class DeviceRegistrationTest {

    private Page page;

    @Before
    public void launch() throws Exception {
        page = new Page(new Intent(Intent.ACTION_MAIN));
        page.listen("native.event", "push_token_update", "call_state");
    }

    @After
    public void close() {
        page.close();
    }

    /**
     * Reads the installation back from the server with the master key and gives its body as JSON,
     * so its installationId can be compared with the client's.
     */
    private static JSONObject serverInstallation(String objectId) throws Exception {
        Request request = new Request.Builder().url("http://localhost:1337/parse/installations/" + objectId)
                .header("X-Parse-Application-Id", "uq-parse-app")
                .header("X-Parse-Master-Key", "uq-master-key").build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    @Test
    public void deviceReadyRegistersThenWaitsForTheToken() throws Exception {
        page.send("{\"item\":\"deviceready\"}");
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // Registration runs on Parse's worker threads, so the test polls up to 15 seconds for an
        // objectId, which is set once the server has saved the installation.
        assertTrue(Page.until(() -> installation.getObjectId() != null, 15000));
        assertEquals(installation.getInstallationId(), serverInstallation(installation.getObjectId()).getString("installationId"));

        Page.settle();
        // Moving the looper clock 10 seconds runs delayed posts: after this first step the page
        // has one native.event saying the token is empty and no token update; after the second,
        // one update, and the stored token equals Firebase's.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("DeviceToken is empty. Keep waiting for update from Parse Server."),
                Page.received("native.event"));
        assertTrue(Page.received("push_token_update").isEmpty());

        Page.settle();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(1, Page.received("push_token_update").size());
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(page.activity).getString("parse_device_token", null));
    }

    @Test
    public void aStoredTokenRegistersNothingAgain() throws Exception {
        // With a token already stored, deviceready logs that it was stored and never runs the
        // token check, so no native.event reaches the page even after 30 seconds of looper time.
        PreferenceManager.getDefaultSharedPreferences(page.activity).edit().putString("parse_device_token", "t").commit();
        page.send("{\"item\":\"deviceready\"}");
        Page.settle();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.equals("DeviceToken was stored!")));
        assertFalse(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.contains("checkDeviceToken")));
        assertTrue(Page.received("native.event").isEmpty());
    }

    @Test
    public void withNoServerTheFailureIsOnlyLogged() throws Exception {
        // server is a static field of Parse's REST command class holding the base URL; it is
        // swapped by reflection and put back in finally so later tests reach the running server.
        Field server = Class.forName("com.parse.ParseRESTCommand").getDeclaredField("server");
        Method retryDelay = Class.forName("com.parse.ParseRequest").getMethod("setDefaultInitialRetryDelay", long.class);
        server.setAccessible(true);
        retryDelay.setAccessible(true);
        Object running = server.get(null);
        try {
            // With nothing listening on port 9 each request fails at once, and a 1 ms initial
            // retry delay keeps Parse's retries short enough for the failure log to appear within
            // 15 seconds.
            server.set(null, new URL("http://localhost:9/parse/"));
            retryDelay.invoke(null, 1L);
            UQCallStateReceiver.saveNativeCallState(page.activity, "OFFHOOK");
            page.send("{\"item\":\"deviceready\"}");
            // The call state saved before deviceready still reaches the page, though registration
            // then fails.
            assertEquals(Arrays.asList("OFFHOOK"), Page.received("call_state"));
            assertTrue(Page.until(() -> ShadowLog.getLogsForTag("MainActivity").stream()
                    .anyMatch(log -> log.msg.contains("register to parse server is fail")), 15000));
            assertFalse(PreferenceManager.getDefaultSharedPreferences(page.activity).contains("parse_device_token"));
        } finally {
            server.set(null, running);
            // Set back to 1000 ms so later tests retry at that delay.
            retryDelay.invoke(null, 1000L);
        }
    }
}
